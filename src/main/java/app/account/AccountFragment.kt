/*
 * Builds the account screen for both phone and TV hosts, showing the signed-in user's header,
 * navigation buttons, premium and donation entries, community channel links, TV linking and
 * logout. onCreateView creates the binding and onViewCreated fills it, wires click handlers and
 * registers a listener on the auth preferences that redraws the header and premium section.
 * onResume and onHiddenChanged redraw the same parts through refreshAccount, which also refreshes
 * the premium flag when the cached one is missing or stale. Background work runs as coroutine
 * blocks on the view lifecycle scope, so it ends with the view, and onDestroyView clears the
 * listener, job and binding in that order.
 */
package app.account

import app.auth.ApproveLinkTvCoroutine
import app.auth.AppForegroundObserver2
import app.auth.AuthCoordinator
import app.auth.ParsedDeviceLinkPayload
import app.auth.UserAuthTokenManager
import app.binding.PremiumBinding2
import app.download.DownloadQueueCoroutine
import app.download.ServerApiRepository
import app.playback.AppPreferences
import app.playback.PreferenceChangeListener
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.load
import com.lordedex.app.R
import com.lordedex.app.ui.launch.LaunchActivity
import com.lordedex.app.ui.feedback.FeedbackActivity
import com.lordedex.app.ui.main.MainActivity
import com.lordedex.app.ui.main.TvMainActivity
import com.lordedex.app.ui.premium.DonationActivity
import com.lordedex.app.ui.settings.SettingsActivity
import com.lordedex.app.ui.download.DownloadsHistoryActivity
import com.lordedex.app.ui.favorite.FavoriteActivity as FavoritesActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The fragment checks the host activity type at many points: TvMainActivity opens in-activity
 * screens and gets D-pad focus wiring, while any other host starts separate activities.
 */
class AccountFragment : Fragment() {
    /**
     * Set in onCreateView and nulled in onDestroyView; every use goes through a null check, so
     * view code called after the view is gone does nothing.
     */
    var binding: PremiumBinding2? = null
    /**
     * Kept as a field so onDestroyView can unregister the same instance it registered.
     */
    private var prefsListener: PreferenceChangeListener? = null
    /**
     * Holds only the premium-check coroutine started by checkPremiumPackages, so a new check can
     * cancel the previous one and onDestroyView can stop it.
     */
    private var linkJob: Job? = null
    private val serverApiRepository = ServerApiRepository()
    /**
     * Registered in a field initializer, which places the registration before the fragment is
     * started, as the activity result API requires. Canceled or failed results are ignored; on
     * RESULT_OK the follow-up coroutine runs on the view lifecycle scope, so it needs the view to
     * exist when the result arrives.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        viewLifecycleOwner.lifecycleScope.launch(block = AuthLaunchCoroutine(this, null, 8))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val created = PremiumBinding2.inflate(inflater, container, false)
        binding = created
        return created.root
    }

    /**
     * Teardown mirrors onViewCreated: the auth preference listener is removed from the same
     * preferences file it was added to, the pending premium check is cancelled, and only then is
     * the binding dropped.
     */
    override fun onDestroyView() {
        val context = requireContext().applicationContext
        context.getSharedPreferences("video_streaming_pref", Context.MODE_PRIVATE)
        context.getSharedPreferences("lordedex_payment_cache", Context.MODE_PRIVATE)
        context.getSharedPreferences("lordedex_app_instance", Context.MODE_PRIVATE)
        val authPrefs = context.getSharedPreferences("lordedex_user_auth", Context.MODE_PRIVATE)
        prefsListener?.let(authPrefs::unregisterOnSharedPreferenceChangeListener)
        prefsListener = null
        linkJob?.cancel()
        linkJob = null
        binding = null
        super.onDestroyView()
    }

    /**
     * A fragment shown again through hide/show gets no onResume, so the screen is redrawn here;
     * refreshAccount still skips the work unless the fragment is resumed.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) return
        refreshAccount()
    }

    override fun onResume() {
        super.onResume()
        refreshAccount()
    }

    /**
     * The host type is read once into isTvActivity and the same AppPreferences instance is
     * captured by the listener and the click handlers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val appPreferences = AppPreferences(requireContext())
        val isTvActivity = activity is TvMainActivity
        // Any change to the auth preferences redraws the header and premium section; the binding
        // check skips the work when a change arrives after the view is gone.
        val listener = PreferenceChangeListener {
            if (binding != null) {
                bindAccountHeader(appPreferences)
                bindPremiumPackages(appPreferences, isTvActivity)
            }
        }
        // SharedPreferences holds change listeners only weakly, so storing the listener in
        // prefsListener is what keeps it alive and working.
        appPreferences.authPrefs.registerOnSharedPreferenceChangeListener(listener)
        prefsListener = listener
        bindAccountHeader(appPreferences)

        // The link button needs both a non-TV device and a signed-in user; the choice is made once
        // here, so signing in later does not show it until the view is created again.
        val shouldShowLinkTv = !appPreferences.isTvDevice && appPreferences.getCurrentUser().isAuthenticated
        binding?.btnLinkTv?.visibility = if (shouldShowLinkTv) android.view.View.VISIBLE else android.view.View.GONE
        binding?.viewAccountLinkTvDivider?.visibility = if (shouldShowLinkTv) android.view.View.VISIBLE else android.view.View.GONE
        if (shouldShowLinkTv) {
            binding?.btnLinkTv?.setOnClickListener {
                // This test is on the host activity, separate from the device check above: a
                // TvMainActivity host gets a choice between typing a code and scanning a QR code,
                // any other host goes straight to the manual code dialog.
                if ((requireActivity() is TvMainActivity)) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.account_link_tv_title))
                        .setMessage(getString(R.string.account_link_tv_message))
                        .setPositiveButton(getString(R.string.account_link_tv_open)) { _, _ ->
                            showManualLinkDialog()
                        }
                        .setNegativeButton(getString(R.string.account_link_tv_scan)) { _, _ ->
                            (requireActivity() as TvMainActivity).showQrAuthScreen(isLoginFlow = false)
                        }
                        .setNeutralButton(android.R.string.cancel, null)
                        .show()
                } else {
                    showManualLinkDialog()
                }
            }
        }

        // Logout is offered only to an authenticated user, judged at view creation. The confirm
        // button starts a coroutine on the view lifecycle scope, so leaving the screen cancels it.
        if (appPreferences.getCurrentUser().isAuthenticated) {
            binding?.btnAccountLogout?.visibility = android.view.View.VISIBLE
            binding?.viewAccountLogoutDivider?.visibility = android.view.View.VISIBLE
            binding?.btnAccountLogout?.setOnClickListener {
                androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.account_logout_header))
                    .setMessage(getString(R.string.account_logout_message))
                    .setPositiveButton(getString(R.string.account_logout_action)) { _, _ ->
                        viewLifecycleOwner.lifecycleScope.launch(block = UserAccountFetcher2(this, appPreferences, null, 5))
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        } else {
            binding?.btnAccountLogout?.visibility = android.view.View.GONE
            binding?.viewAccountLogoutDivider?.visibility = android.view.View.GONE
        }

        // On a TV host the hero badge becomes a focusable back chip and the buttons get explicit
        // D-pad neighbours, because the default focus search can jump across the layout.
        if (isTvActivity) {
            val tvActivity = activity as? TvMainActivity
                binding?.tvAccountHeroBadge?.apply {
                    text = getString(R.string.account_hero_back).uppercase(Locale.ROOT)
                    background = requireContext().getDrawable(R.drawable.selector_account_chip_link_bg)
                    isClickable = true
                    isFocusable = true
                // Down goes to the Telegram button, or back to the badge itself if that button is
                // missing; left, right and up point at the badge itself, so the D-pad cannot leave
                // it in those directions.
                nextFocusDownId = binding?.btnTelegramChannel?.id ?: id
                nextFocusLeftId = id
                nextFocusRightId = id
                nextFocusUpId = id
                stateListAnimator = android.animation.AnimatorInflater.loadStateListAnimator(
                    requireContext(),
                    R.animator.button_focus_scale_tv,
                )
                setOnClickListener {
                    tvActivity?.closeAccountScreen()
                }
            }
            // The two channel buttons sit side by side: they point at each other horizontally,
            // both go down to history and up to the back chip.
            binding?.btnTelegramChannel?.nextFocusRightId = binding?.btnWhatsappChannel?.id ?: android.view.View.NO_ID
            binding?.btnTelegramChannel?.nextFocusDownId = binding?.btnHistory?.id ?: android.view.View.NO_ID
            binding?.btnTelegramChannel?.nextFocusUpId = binding?.tvAccountHeroBadge?.id ?: android.view.View.NO_ID
            binding?.btnWhatsappChannel?.nextFocusLeftId = binding?.btnTelegramChannel?.id ?: android.view.View.NO_ID
            binding?.btnWhatsappChannel?.nextFocusDownId = binding?.btnHistory?.id ?: android.view.View.NO_ID
            binding?.btnWhatsappChannel?.nextFocusUpId = binding?.tvAccountHeroBadge?.id ?: android.view.View.NO_ID
            binding?.btnHistory?.nextFocusUpId = binding?.btnTelegramChannel?.id ?: android.view.View.NO_ID
            // Donation, packages and feedback form a vertical chain; setPremiumSectionVisibility
            // rewires the same links when the packages button is hidden.
            binding?.btnSupportLordedex?.nextFocusDownId = binding?.btnPremiumPackages?.id ?: android.view.View.NO_ID
            binding?.btnPremiumPackages?.nextFocusUpId = binding?.btnSupportLordedex?.id ?: android.view.View.NO_ID
            binding?.btnPremiumPackages?.nextFocusDownId = binding?.btnFeedback?.id ?: android.view.View.NO_ID
            binding?.btnFeedback?.nextFocusUpId = binding?.btnPremiumPackages?.id ?: android.view.View.NO_ID
            // Down from feedback skips to help when logout is hidden, since a GONE view cannot
            // take focus.
            binding?.btnFeedback?.nextFocusDownId = if (binding?.btnAccountLogout?.visibility == android.view.View.VISIBLE) {
                binding?.btnAccountLogout?.id ?: android.view.View.NO_ID
            } else {
                binding?.btnHelp?.id ?: android.view.View.NO_ID
            }
            if (binding?.btnAccountLogout?.visibility == android.view.View.VISIBLE) {
                binding?.btnAccountLogout?.nextFocusUpId = binding?.btnFeedback?.id ?: android.view.View.NO_ID
                binding?.btnAccountLogout?.nextFocusDownId = binding?.btnHelp?.id ?: android.view.View.NO_ID
                binding?.btnHelp?.nextFocusUpId = binding?.btnAccountLogout?.id ?: android.view.View.NO_ID
            }
        }

        // The cached flag is applied right away so the section appears without waiting, then
        // checkPremiumPackages may confirm it over the network.
        bindPremiumPackages(appPreferences, isTvActivity)
        binding?.btnPremiumPackages?.setOnClickListener {
            if (requireActivity() is TvMainActivity) {
                (requireActivity() as TvMainActivity).openPremiumPackagesScreen()
            } else {
                startActivity(android.content.Intent(requireContext(), MainActivity::class.java).apply {
                    putExtra(MainActivity.EXTRA_OPEN_PACKAGES, true)
                })
            }
        }
        checkPremiumPackages(appPreferences, isTvActivity)

        val btnSettings = view.findViewById<LinearLayout>(R.id.btn_settings)
        btnSettings.setOnClickListener {
            if (requireActivity() is TvMainActivity) {
                (requireActivity() as TvMainActivity).openSettingsScreen()
            } else {
                startActivity(android.content.Intent(requireContext(), SettingsActivity::class.java))
            }
        }

        val btnHistory = view.findViewById<LinearLayout>(R.id.btn_history)
        btnHistory.setOnClickListener {
            if (requireActivity() is TvMainActivity) {
                (requireActivity() as TvMainActivity).openDownloadsScreen()
            } else {
                startActivity(android.content.Intent(requireContext(), DownloadsHistoryActivity::class.java))
            }
        }

        val btnFavorite = view.findViewById<LinearLayout>(R.id.btn_favorite)
        btnFavorite.setOnClickListener {
            if (requireActivity() is TvMainActivity) {
                (requireActivity() as TvMainActivity).openFavoritesScreen()
            } else {
                startActivity(android.content.Intent(requireContext(), FavoritesActivity::class.java))
            }
        }

        val btnCheckUpdate = view.findViewById<LinearLayout>(R.id.btn_check_update)
        btnCheckUpdate.setOnClickListener {
            // The click only launches a coroutine on the view lifecycle scope with the shared
            // preferences; repeated clicks start repeated coroutines.
            viewLifecycleOwner.lifecycleScope.launch(block = ThemeSyncCoroutine(this, appPreferences, null, 7))
        }

        val btnSupportLordedex = view.findViewById<LinearLayout>(R.id.btn_support_lordedex)
        btnSupportLordedex.setOnClickListener {
            if (requireActivity() is TvMainActivity) {
                (requireActivity() as TvMainActivity).openDonationScreen()
            } else {
                startActivity(android.content.Intent(requireContext(), DonationActivity::class.java))
            }
        }

        val btnFeedback = view.findViewById<LinearLayout>(R.id.btn_feedback)
        btnFeedback.setOnClickListener {
            if (requireActivity() is TvMainActivity) {
                (requireActivity() as TvMainActivity).openFeedbackScreen()
            } else {
                startActivity(android.content.Intent(requireContext(), FeedbackActivity::class.java))
            }
        }

        val btnHelp = view.findViewById<LinearLayout>(R.id.btn_help)
        // Help opens the same settings screen as the settings button on both host types.
        btnHelp.setOnClickListener {
            if (requireActivity() is TvMainActivity) {
                (requireActivity() as TvMainActivity).openSettingsScreen()
            } else {
                startActivity(android.content.Intent(requireContext(), SettingsActivity::class.java))
            }
        }

        // Both channel buttons go through openChannelLink, which picks between opening the link
        // and showing it as a QR code.
        val btnTelegram = view.findViewById<TextView>(R.id.btn_telegram_channel)
        btnTelegram.setOnClickListener {
            openChannelLink(
                titleRes = R.string.account_telegram_qr_title,
                subtitleRes = R.string.account_telegram_qr_subtitle,
                url = "https://t.me/example_channel",
            )
        }

        val btnWhatsapp = view.findViewById<TextView>(R.id.btn_whatsapp_channel)
        btnWhatsapp.setOnClickListener {
            openChannelLink(
                titleRes = R.string.account_whatsapp_qr_title,
                subtitleRes = R.string.account_whatsapp_qr_subtitle,
                url = "https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID",
            )
        }
    }

    /**
     * A null premium flag counts as visible; only an explicit false hides the section. TV hosts
     * also get the focus chain repaired.
     */
    fun bindPremiumPackages(
        prefs: AppPreferences,
        isTvActivity: Boolean,
    ) {
        binding ?: return
        // For example, with no flag stored yet, showPremiumPackages is null, null != false is
        // true, and the packages button is shown.
        val shouldShow = prefs.getAccessRights().showPremiumPackages != false
        setPremiumSectionVisibility(shouldShow, preferDonateFallback = isTvActivity)
    }

    fun setPremiumSectionVisibility(
        visible: Boolean,
        preferDonateFallback: Boolean,
    ) {
        val binding = binding ?: return
        binding.btnPremiumPackages.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
        binding.viewAccountPremiumDivider.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
        // On TV the focus links must skip a hidden packages button: with visible false, donation's
        // down and feedback's up point straight at each other.
        if (preferDonateFallback) {
            binding.btnSupportLordedex.nextFocusDownId =
                if (visible) binding.btnPremiumPackages.id else binding.btnFeedback.id
            binding.btnFeedback.nextFocusUpId =
                if (visible) binding.btnPremiumPackages.id else binding.btnSupportLordedex.id
            // The hidden button's own links are set anyway, so they are already correct if it
            // becomes visible again.
            binding.btnPremiumPackages.nextFocusUpId = binding.btnSupportLordedex.id
            binding.btnPremiumPackages.nextFocusDownId = binding.btnFeedback.id
            // A view that turns GONE while focused would leave the D-pad with no focus, so focus
            // moves to feedback.
            if (!visible && binding.btnPremiumPackages.hasFocus()) {
                binding.btnFeedback.requestFocus()
            }
        }
    }

    /**
     * Accepts either a link with query parameters or a bare code. Query values come first:
     * device_code is cleaned with sanitizeToken and user_code with normalizeLicenseKey, and either
     * one being non-blank is enough. Without them, the whole text is tried as a user code and then
     * as a device code. A null result shows an invalid-code toast; otherwise an approving toast is
     * shown and the approval coroutine gets the payload.
     */
    fun linkTvFromCode(rawValue: String) {
        val parsedPayload: ParsedDeviceLinkPayload? = run {
            val trimmedValue = rawValue.trim()
            if (trimmedValue.isBlank()) {
                null
            } else {
                // Parsing is wrapped in runCatching and opaque URIs are dropped, because
                // getQueryParameter throws on a non-hierarchical URI.
                val parsedUri = runCatching { android.net.Uri.parse(trimmedValue) }.getOrNull()?.takeIf { it.isHierarchical }
                val deviceCode = parsedUri?.getQueryParameter("device_code")?.let(app.auth.AppHelpers::sanitizeToken)
                val userCode = parsedUri?.getQueryParameter("user_code")?.let(app.auth.AppHelpers::normalizeLicenseKey)
                if (!deviceCode.isNullOrBlank() || !userCode.isNullOrBlank()) {
                    ParsedDeviceLinkPayload(
                        deviceCode = deviceCode,
                        userCode = userCode,
                        rawValue = trimmedValue,
                    )
                } else {
                    // The elvis chain falls through to sanitizeToken only when normalizeLicenseKey
                    // returns null, so text accepted as a user code is never also sent as a device
                    // code.
                    app.auth.AppHelpers.normalizeLicenseKey(trimmedValue)
                        ?.let { normalizedUserCode ->
                            ParsedDeviceLinkPayload(
                                deviceCode = null,
                                userCode = normalizedUserCode,
                                rawValue = trimmedValue,
                            )
                        }
                        ?: app.auth.AppHelpers.sanitizeToken(trimmedValue)?.let { normalizedDeviceCode ->
                            ParsedDeviceLinkPayload(
                                deviceCode = normalizedDeviceCode,
                                userCode = null,
                                rawValue = trimmedValue,
                            )
                        }
                }
            }
        }
        if (parsedPayload == null) {
            Toast.makeText(requireContext(), getString(R.string.account_link_tv_invalid_code), Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(requireContext(), getString(R.string.account_link_tv_approving), Toast.LENGTH_SHORT).show()
        // Runs on the view lifecycle scope, so closing the screen cancels an approval still in
        // progress.
        viewLifecycleOwner.lifecycleScope.launch(block = ApproveLinkTvCoroutine(this, parsedPayload, null, 9))
    }

    /**
     * Fills the profile header and switches it between a normal and a supporter look. Called from
     * onViewCreated, refreshAccount and the preference listener, so it must stay idempotent.
     */
    fun bindAccountHeader(prefs: AppPreferences) {
        val authState = prefs.getCurrentUser()
        // Supporter status comes from the payment cache only: the cached entitlement must belong
        // to the current user id, its expiry must be later than now, and its plan id must match
        // one fixed plan ignoring case. A blank or missing id on either side, or an expiry of 0,
        // yields false.
        val isSupporter = run {
            val now = System.currentTimeMillis()
            val paymentPrefs = prefs.getPaymentPreferences()
            val entitlementUserId = prefs.getCurrentUser().user?.id?.takeIf(String::isNotBlank)
            val cachedUserId = paymentPrefs.getString("payment_entitlement_user_id", null)?.takeIf(String::isNotBlank)
            val entitlementUntil = paymentPrefs.getLong("payment_entitlement_active_until_epoch_ms", 0L)
            val cachedPlanId = if (entitlementUserId != null && cachedUserId == entitlementUserId && entitlementUntil > now) {
                paymentPrefs.getString("payment_entitlement_plan_id", null)
            } else {
                null
            }
            cachedPlanId?.equals("noPopupdonation_1_device", ignoreCase = true) == true
        }
        // The name falls back from display name to email to a guest label, and blank values count
        // as missing.
        val displayName = authState.user?.displayName?.takeIf(String::isNotBlank)
            ?: authState.user?.email?.takeIf(String::isNotBlank)
            ?: getString(R.string.account_profile_guest)
        binding?.tvUsername?.text = displayName
        binding?.tvAccountSubtitle?.text = if (authState.isAuthenticated) {
            // The subtitle prefers the email over the display name and adds the user number only
            // when one is present.
            val name = authState.user?.email?.takeIf(String::isNotBlank)
                ?: displayName
            authState.user?.userNumber?.let { userNumber ->
                getString(R.string.account_profile_google_with_number, name, userNumber.toString())
            } ?: getString(R.string.account_profile_google, name)
        } else {
            getString(R.string.account_hero_subtitle)
        }
        val avatarUrl = authState.user?.avatarUrl?.takeIf(String::isNotBlank)
        if (avatarUrl.isNullOrBlank()) {
            // The fallback icon is padded by 12 dp converted to pixels: at density 3.0 that is 36
            // px on each side. The avatar branch resets the padding to 0, since the ImageView is
            // reused across redraws.
            val fallbackPadding = (12 * resources.displayMetrics.density).toInt()
            binding?.imgProfile?.apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(fallbackPadding, fallbackPadding, fallbackPadding, fallbackPadding)
                setImageResource(R.mipmap.ic_launcher)
            }
        } else {
            binding?.imgProfile?.apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(0, 0, 0, 0)
                load(avatarUrl) {
                    crossfade(true)
                    placeholder(R.mipmap.ic_launcher)
                    error(R.mipmap.ic_launcher)
                }
            }
        }
        // Every supporter-dependent view is set in both branches, so a user who loses the
        // entitlement goes back to the normal look on the next redraw.
        val density = resources.displayMetrics.density
        binding?.viewAccountAvatarGlow?.setBackgroundResource(
            if (isSupporter) R.drawable.bg_account_avatar_glow_supporter else R.drawable.bg_account_avatar_glow,
        )
        binding?.layoutAccountAvatarFrame?.setBackgroundResource(
            if (isSupporter) R.drawable.bg_account_avatar_frame_supporter else R.drawable.bg_account_avatar_frame,
        )
        binding?.cardAccountAvatar?.strokeColor = ContextCompat.getColor(
            requireContext(),
            if (isSupporter) R.color.warning_accent_soft else R.color.secondary_accent,
        )
        // The corner radius is given in dp and converted: 30 dp for supporters, 22 dp otherwise,
        // e.g. 60 px and 44 px at density 2.0.
        binding?.cardAccountAvatar?.radius = if (isSupporter) {
            30f * density
        } else {
            22f * density
        }
        binding?.layoutAccountAvatarSupporterMark?.visibility =
            if (isSupporter) android.view.View.VISIBLE else android.view.View.GONE
        binding?.layoutAccountHeroBody?.setBackgroundResource(
            if (isSupporter) R.drawable.bg_account_hero_supporter else R.drawable.bg_account_hero,
        )
        binding?.cardAccountHeroShell?.strokeColor = Color.parseColor(
            if (isSupporter) "#4F9A8141" else "#335E87AA",
        )
        binding?.layoutAccountSupporterRow?.visibility =
            if (isSupporter) android.view.View.VISIBLE else android.view.View.GONE
        binding?.tvAccountRespectBadge?.visibility =
            if (isSupporter) android.view.View.VISIBLE else android.view.View.GONE
        binding?.cardAccountSupporterPanel?.visibility =
            if (isSupporter) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * TV hosts always get a QR code, since there is usually no browser to open there; other hosts
     * open the link with ACTION_VIEW and fall back to the QR dialog when no app can handle it.
     */
    fun openChannelLink(
        titleRes: Int,
        subtitleRes: Int,
        url: String,
    ) {
        if (activity is TvMainActivity) {
            showChannelQrDialog(titleRes, subtitleRes, url)
            return
        }
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (_: android.content.ActivityNotFoundException) {
            showChannelQrDialog(titleRes, subtitleRes, url)
        }
    }

    /**
     * Does nothing for a signed-out user. A non-null cached flag that is still fresh is applied
     * without a request; otherwise any earlier check is cancelled before a new one starts, so at
     * most one runs at a time.
     */
    private fun checkPremiumPackages(
        prefs: AppPreferences,
        isTvActivity: Boolean,
    ) {
        if (!prefs.getCurrentUser().isAuthenticated) {
            return
        }
        val cachedRights = prefs.getAccessRights()
        if (cachedRights.showPremiumPackages != null && prefs.isAccountStatusFresh()) {
            setPremiumSectionVisibility(cachedRights.showPremiumPackages != false, preferDonateFallback = isTvActivity)
            return
        }
        linkJob?.cancel()
        linkJob = viewLifecycleOwner.lifecycleScope.launch(block = DownloadQueueCoroutine(this, prefs, isTvActivity, null, 2))
    }

    /**
     * Needs a live view and a resumed fragment; onHiddenChanged can call this while paused, and
     * then it does nothing until the next onResume.
     */
    private fun refreshAccount() {
        binding ?: return
        if (!isAdded || !isResumed) {
            return
        }
        // A new AppPreferences is built on each refresh, so the values read are current rather
        // than those captured in onViewCreated.
        val prefs = AppPreferences(requireContext())
        val isTvActivity = activity is TvMainActivity
        bindAccountHeader(prefs)
        bindPremiumPackages(prefs, isTvActivity)
        checkPremiumPackages(prefs, isTvActivity)
    }

    /**
     * Returns early unless both the logout button and its overlay exist. While loading the button
     * is disabled and the overlay takes focus, so a D-pad press cannot reach the button.
     * Afterwards focus goes back to the button only if it is visible.
     */
    fun setLoading(isLoading: Boolean) {
        val btn = binding?.btnAccountLogout ?: return
        val overlay = binding?.layoutAccountLogoutLoading ?: return
        btn.isEnabled = !isLoading
        overlay.visibility = if (isLoading) android.view.View.VISIBLE else android.view.View.GONE
        if (isLoading) {
            overlay.requestFocus()
        } else if (btn.visibility == android.view.View.VISIBLE) {
            btn.requestFocus()
        }
    }

    /**
     * Builds a borderless dialog with a QR code for the link. Sizes are derived from the screen:
     * on TV the dialog is 500 dp wide and the code 260 dp; on other hosts the dialog takes 92% of
     * the width and the code the smaller of 72% of the width and 320 dp.
     */
    private fun showChannelQrDialog(
        titleRes: Int,
        subtitleRes: Int,
        url: String,
    ) {
        val hostActivity = activity ?: return
        val dialog = Dialog(hostActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_account_channel_qr)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val displayMetrics = resources.displayMetrics
        val isTv = activity is TvMainActivity
        // For example, a phone 1080 px wide gets a dialog of (1080 * 0.92).toInt() = 993 px.
        val dialogWidth = if (isTv) (500 * displayMetrics.density).toInt() else (displayMetrics.widthPixels * 0.92f).toInt()
        dialog.window?.setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        val titleView = dialog.findViewById<TextView>(R.id.tvChannelQrTitle)
        val subtitleView = dialog.findViewById<TextView>(R.id.tvChannelQrSubtitle)
        val qrView = dialog.findViewById<ImageView>(R.id.imgChannelQr)
        val closeView = dialog.findViewById<TextView>(R.id.btnChannelQrClose)
        val qrSize = if (isTv) {
            (260 * displayMetrics.density).toInt()
        } else {
            // With width 1080 px and density 2.625, this compares 777 px with 840 px and keeps 777
            // px.
            minOf((displayMetrics.widthPixels * 0.72f).toInt(), (320 * displayMetrics.density).toInt())
        }

        titleView.text = getString(titleRes)
        subtitleView.text = getString(subtitleRes)
        // The width is fixed to qrSize and the height limited by maxHeight, so the bitmap, encoded
        // at the same size, shows without being scaled.
        qrView.layoutParams = qrView.layoutParams.apply {
            width = qrSize
            height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        }
        qrView.maxHeight = qrSize
        qrView.setImageBitmap(app.auth.AppHelpers.encodeQrCode(qrSize, url))
        closeView.text = getString(R.string.account_channel_qr_close).uppercase(Locale.ROOT)
        closeView.setOnClickListener { dialog.dismiss() }
        if (isTv) {
            // Focus is set once the dialog is shown, because the view cannot take focus before its
            // window exists; on TV this gives the D-pad a starting point.
            dialog.setOnShowListener {
                closeView.requestFocus()
            }
        }
        dialog.show()
    }

    /**
     * A blank entry keeps the dialog open and shows a toast. Otherwise the dialog is dismissed
     * before linkTvFromCode runs, which then does its own parsing and shows any invalid-code
     * message.
     */
    fun showManualLinkDialog() {
        val hostActivity = activity ?: return
        val dialog = Dialog(hostActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_account_tv_link_manual)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val displayMetrics = resources.displayMetrics
        dialog.window?.setLayout((displayMetrics.widthPixels * 0.92f).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)

        val codeInput = dialog.findViewById<EditText>(R.id.etAccountTvManualCode)
        val submitView = dialog.findViewById<TextView>(R.id.btnAccountTvManualSubmit)
        val closeView = dialog.findViewById<TextView>(R.id.btnAccountTvManualClose)

        submitView.setOnClickListener {
            val value = codeInput.text?.toString().orEmpty().trim()
            if (value.isBlank()) {
                Toast.makeText(requireContext(), getString(R.string.account_link_tv_code_required), Toast.LENGTH_SHORT).show()
            } else {
                dialog.dismiss()
                linkTvFromCode(value)
            }
        }
        closeView.setOnClickListener { dialog.dismiss() }
        dialog.show()
        codeInput.requestFocus()
    }

    /**
     * The order matters: the token session and stored auth state are cleared before Google
     * sign-out, and the launch screen starts in a new, cleared task, so back navigation cannot
     * return to a screen of the signed-out user. The fragment must still be attached, since
     * requireContext and requireActivity throw otherwise.
     */
    suspend fun logout(
        prefs: AppPreferences,
    ) {
        UserAuthTokenManager.clearSession()
        prefs.clearAuthState()
        AuthCoordinator.instance.signOutGoogle(requireContext())
        Toast.makeText(requireContext(), getString(R.string.account_logout_success), Toast.LENGTH_SHORT).show()
        startActivity(
            android.content.Intent(requireContext(), LaunchActivity::class.java).apply {
                flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            },
        )
        requireActivity().finish()
    }

    /**
     * AppForegroundObserver2.resume runs before the view check, so it happens even when the screen
     * is already gone. Only with a live view is the loading overlay hidden and the message shown.
     */
    fun showLogoutError(
        message: String,
    ) {
        AppForegroundObserver2.resume()
        if (binding == null || !isAdded) {
            return
        }
        setLoading(false)
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
