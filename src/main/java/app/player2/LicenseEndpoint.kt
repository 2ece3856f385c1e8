/*
 * Pairs a license request URL with a map of form parameter names to values.
 */
package app.player2

data class LicenseEndpoint(val requestUrl: String, val formParams: Map<String, String>)
