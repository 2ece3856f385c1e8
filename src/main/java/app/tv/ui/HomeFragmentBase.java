package app.tv.ui;

import androidx.fragment.app.Fragment;

import app.binding.FragmentHomeBinding;

/**
 * Holds the home screen's view binding. It is null outside the view's lifetime (before
 * onCreateView, after onDestroyView), which posted runnables check before they touch a view.
 */
public abstract class HomeFragmentBase extends Fragment {
    public FragmentHomeBinding binding;
}
