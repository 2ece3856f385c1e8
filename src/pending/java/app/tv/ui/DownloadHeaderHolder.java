package app.tv.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.DownloadHeaderBinding;
import focus.FocusChangeHandler;

public final class DownloadHeaderHolder extends RecyclerView.ViewHolder {
    public final DownloadHeaderBinding binding;
    public final FocusKeyListener keyListener;

    public DownloadHeaderHolder(DownloadAdapter downloadAdapter, DownloadHeaderBinding binding) {
        super(binding.root);
        this.binding = binding;
        // A single key listener instance is shared by all six buttons below.
        this.keyListener = new FocusKeyListener(this, 0, downloadAdapter);
        View firstButton = binding.firstHeaderButton;
        // Action codes 0–5 must follow the button order; ClickDispatcher routes 5 through its
        // default branch to the sixth action.
        firstButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 0));
        View secondButton = binding.secondHeaderButton;
        secondButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 1));
        View thirdButton = binding.thirdHeaderButton;
        thirdButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 2));
        View fourthButton = binding.fourthHeaderButton;
        fourthButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 3));
        View fifthButton = binding.fifthHeaderButton;
        fifthButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 4));
        View sixthButton = binding.sixthHeaderButton;
        sixthButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 5));
        // Every header button gets that same key listener, in addition to its own click listener.
        for (Object view : db.m_2.o0(new View[]{firstButton, secondButton, thirdButton, fourthButton, fifthButton, sixthButton})) {
            ((View) view).setOnKeyListener(this.keyListener);
        }
        this.binding.headerFocusView.setOnFocusChangeListener(new FocusChangeHandler(3, this));
    }
}
