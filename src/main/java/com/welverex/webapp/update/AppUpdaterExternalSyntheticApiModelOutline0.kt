/*
 * Declares an empty class with no members, state or behavior.
 */
package com.welverex.webapp.update

class `AppUpdater$$ExternalSyntheticApiModelOutline0`
