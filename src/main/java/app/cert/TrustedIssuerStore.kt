/*
 * Finds the CA certificate that issued a given certificate and serves as OkHttp's trust root
 * index. The CAs are grouped by subject name. A lookup takes the group that matches the
 * certificate's issuer name and returns the first member whose public key verifies the signature,
 * or null if none does.
 */
package app.cert

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal
import okhttp3.internal.tls.TrustRootIndex as CertificateIssuerLookup

class TrustedIssuerStore(vararg caCerts: X509Certificate) : CertificateIssuerLookup {
    private val certificatesByIssuer = linkedMapOf<X500Principal, LinkedHashSet<X509Certificate>>()

    init {
        caCerts.forEach { ca ->
            certificatesByIssuer.getOrPut(ca.subjectX500Principal) { linkedSetOf() }.add(ca)
        }
    }

    override fun findByIssuerAndSignature(subject: X509Certificate): X509Certificate? =
        certificatesByIssuer[subject.issuerX500Principal]
            ?.firstOrNull { candidate ->
                try {
                    // Any verification exception counts as a mismatch, so the search moves on to
                    // the next candidate.
                    subject.verify(candidate.publicKey)
                    true
                } catch (e: Exception) {
                    false
                }
            }

    override fun equals(other: Any?): Boolean =
        other === this ||
            other is TrustedIssuerStore &&
            other.certificatesByIssuer == certificatesByIssuer

    override fun hashCode(): Int = certificatesByIssuer.hashCode()
}
