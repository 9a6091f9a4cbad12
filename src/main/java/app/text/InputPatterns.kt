/*
 * Patterns that input from the web page must match.
 */
package app.text

class InputPatterns {
    // A session token: 20 to 512 letters, digits, dots, dashes or underscores.
    val token = Regex("^[A-Za-z0-9._-]{20,512}$")
}
