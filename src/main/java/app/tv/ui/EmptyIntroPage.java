/*
 * A stateless onboarding item that is shared through a single static INSTANCE.
 */
package app.tv.ui;

public final class EmptyIntroPage extends OnboardingItem {
    public static final EmptyIntroPage INSTANCE = new EmptyIntroPage();
}
