// Stand-in for the portal's API server, its mail service and the download site, for running the
// app on this machine. It does the real work for every path ApiClient and AppUpdater call; the
// accounts live in memory for the server's run.
//
//   node stubs/server.js [port] [dir] [bytes per second]
//
// port: 8080 by default (0 takes a free one); dir: stubs/run by default; the last, when given, is
// the rate at which files are sent, as a distant download site would. The server serves dir/files
// (with Range), "mails" each code by printing it and appending it to dir/outbox.txt, and appends
// each recorded visit to dir/visits.jsonl. services.json and about.txt beside this file are the
// portal's services and about text.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8080);
const dir = path.resolve(process.argv[3] || path.join(__dirname, 'run'));
const rate = Number(process.argv[4] || 0);
const filesDir = path.join(dir, 'files');
fs.mkdirSync(filesDir, { recursive: true });

// The same list as PasswordUtils.isAdminEmail.
const ADMIN_EMAILS = ['admin@mail.example', 'admin@corp.example'];
const accounts = new Map(); // email -> {username, email, password, isAdmin}
const codes = new Map(); // purpose + ':' + email -> code
const tokens = new Map(); // token -> email

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}
const ok = (res, data) => send(res, 200, { code: 0, message: 'ok', data: data === undefined ? {} : data });
const fail = (res, status, message) => send(res, status, { code: status, message });

function readJson(req) {
  return new Promise((resolve) => {
    let text = '';
    req.on('data', (c) => { text += c; });
    req.on('end', () => { try { resolve(JSON.parse(text || '{}')); } catch (e) { resolve({}); } });
  });
}

function takeCode(purpose, email, code) {
  const key = purpose + ':' + email;
  if (!code || codes.get(key) !== String(code)) return false;
  codes.delete(key);
  return true;
}

const routes = {
  'POST /api/auth/send-code': (res, b) => {
    const email = String(b.email || '').toLowerCase();
    const purpose = b.purpose === 'reset' ? 'reset' : 'register';
    if (!email.includes('@')) return fail(res, 400, '邮箱格式不正确');
    if (purpose === 'register' && accounts.has(email)) return fail(res, 409, '该邮箱已注册');
    if (purpose === 'reset' && !accounts.has(email)) return fail(res, 404, '该邮箱未注册');
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    codes.set(purpose + ':' + email, code);
    const line = `${new Date().toISOString()} to=${email} purpose=${purpose} code=${code}\n`;
    fs.appendFileSync(path.join(dir, 'outbox.txt'), line);
    process.stdout.write('mail: ' + line);
    ok(res);
  },
  'POST /api/auth/register': (res, b) => {
    const email = String(b.email || '').toLowerCase();
    if (!b.username || !email || String(b.password || '').length < 6) return fail(res, 400, '注册信息不完整');
    if (accounts.has(email)) return fail(res, 409, '该邮箱已注册');
    if (!takeCode('register', email, b.code)) return fail(res, 400, '验证码错误或已过期');
    accounts.set(email, { username: b.username, email, password: b.password, isAdmin: ADMIN_EMAILS.includes(email) });
    ok(res);
  },
  'POST /api/auth/login': (res, b) => {
    const a = accounts.get(String(b.email || '').toLowerCase());
    if (!a || a.password !== b.password) return fail(res, 401, '邮箱或密码错误');
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, a.email);
    ok(res, { token, user: { username: a.username, email: a.email, is_admin: a.isAdmin } });
  },
  'POST /api/auth/reset-password': (res, b) => {
    const a = accounts.get(String(b.email || '').toLowerCase());
    if (!a) return fail(res, 404, '该邮箱未注册');
    if (String(b.password || '').length < 6) return fail(res, 400, '密码至少 6 位');
    if (!takeCode('reset', a.email, b.code)) return fail(res, 400, '验证码错误或已过期');
    a.password = b.password;
    ok(res);
  },
  'GET /api/auth/me': (res, b, req) => {
    const token = String(req.headers.authorization || '').replace(/^Bearer /, '');
    const a = accounts.get(tokens.get(token));
    if (!a) return fail(res, 401, '未登录或登录已过期');
    ok(res, { email: a.email, username: a.username, is_admin: a.isAdmin });
  },
  // A service url given as a path is on this server.
  'GET /api/services': (res, b, req) => ok(res, JSON.parse(fs.readFileSync(path.join(__dirname, 'services.json'), 'utf8'))
    .map((s) => ({ ...s, url: s.url.startsWith('/') ? `http://${req.headers.host}${s.url}` : s.url }))),
  'POST /api/stats/track': (res, b) => {
    const visit = { at: new Date().toISOString(), serviceId: b.serviceId === undefined ? null : b.serviceId, path: b.path };
    fs.appendFileSync(path.join(dir, 'visits.jsonl'), JSON.stringify(visit) + '\n');
    ok(res);
  },
  'GET /api/admin/config/about_text': (res) =>
    ok(res, { value: fs.readFileSync(path.join(__dirname, 'about.txt'), 'utf8').trim() }),
};

// Files of the download site, honouring an open or closed "bytes=a-b" Range.
function serveFile(req, res, pathname) {
  const file = path.join(filesDir, path.normalize(decodeURIComponent(pathname)).replace(/^([/\\]|\.\.)+/, ''));
  if (!file.startsWith(filesDir) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    return fail(res, 404, 'not found');
  }
  const size = fs.statSync(file).size;
  const m = /^bytes=(\d+)-(\d*)$/.exec(req.headers.range || '');
  if (m) {
    const start = Number(m[1]);
    const end = m[2] ? Math.min(Number(m[2]), size - 1) : size - 1;
    if (start >= size || start > end) {
      res.writeHead(416, { 'Content-Range': `bytes */${size}` });
      return res.end();
    }
    res.writeHead(206, { 'Content-Length': end - start + 1, 'Content-Range': `bytes ${start}-${end}/${size}`, 'Accept-Ranges': 'bytes' });
    return send(fs.createReadStream(file, { start, end, highWaterMark: 16384 }));
  }
  res.writeHead(200, { 'Content-Length': size, 'Accept-Ranges': 'bytes' });
  send(fs.createReadStream(file, { highWaterMark: 16384 }));

  function send(stream) {
    if (!rate) return stream.pipe(res);
    stream.on('data', (chunk) => {
      stream.pause();
      res.write(chunk);
      setTimeout(() => stream.resume(), (chunk.length * 1000) / rate);
    });
    stream.on('end', () => res.end());
    res.on('close', () => stream.destroy());
  }
}

const server = http.createServer(async (req, res) => {
  const { pathname } = new URL(req.url, 'http://localhost');
  const route = routes[req.method + ' ' + pathname];
  if (route) return route(res, req.method === 'POST' ? await readJson(req) : {}, req);
  if (req.method === 'GET' && !pathname.startsWith('/api/')) return serveFile(req, res, pathname);
  fail(res, 404, 'not found');
});
server.listen(port, '127.0.0.1', () => {
  console.log(`listening on http://127.0.0.1:${server.address().port} (files and mail in ${dir})`);
});
