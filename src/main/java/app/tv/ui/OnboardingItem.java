package app.tv.ui;

/**
 * A page of the onboarding pager: an IntroPage with its two texts, or the EmptyIntroPage that
 * holds the source toggles.
 */
public abstract class OnboardingItem {
}
