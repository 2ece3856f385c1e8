/*
 * A failed bootstrap result carrying its BootstrapDiagnostic.
 */
package app.download

data class Failure(val diagnostic: BootstrapDiagnostic) : BootstrapResult()
