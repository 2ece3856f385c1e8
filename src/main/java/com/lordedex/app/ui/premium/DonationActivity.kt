package com.lordedex.app.ui.premium

/**
 * The support (donation) screen: the premium packages screen opened with entry reason "donation",
 * as StubComponent.createPremiumIntent(…, "donation") does.
 */
class DonationActivity : PremiumPackagesActivity() {
    override val entryReason: String?
        get() = intent.getStringExtra("extra_entry_reason") ?: "donation"
}
