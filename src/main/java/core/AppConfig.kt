/*
 * Holds build-wide switches as compile-time constants.
 */
package core

object AppConfig {
    /** Testers' options (the debug menu on the version line); off in this build. */
    const val TESTER_OPTIONS_AVAILABLE = false
}
