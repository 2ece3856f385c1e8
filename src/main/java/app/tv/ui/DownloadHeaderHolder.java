/*
 * Binds the download list header. It attaches a ClickDispatcher with codes 0 to 5 to six buttons
 * and gives all of them one shared key listener. The resume-all button also gets a focus listener.
 */
package app.tv.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.DownloadHeaderBinding;
import app.ui.listeners2.TaggedFocusChangeListener;

import java.util.Arrays;

public final class DownloadHeaderHolder extends RecyclerView.ViewHolder {
    public final DownloadHeaderBinding binding;
    public final FocusKeyListener keyListener;

    public DownloadHeaderHolder(DownloadAdapter downloadAdapter, DownloadHeaderBinding binding) {
        super(binding.root);
        this.binding = binding;
        // One FocusKeyListener is created per holder, with code 0 and the adapter, and is shared
        // by all six buttons below.
        this.keyListener = new FocusKeyListener(this, 0, downloadAdapter);
        View firstButton = binding.btnBackToSeries;
        // The code passed here, and to the next five dispatchers, picks the adapter's header
        // action field that the button triggers.
        firstButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 0));
        View secondButton = binding.layoutBtnResumeAll;
        secondButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 1));
        View thirdButton = binding.layoutBtnPauseAll;
        thirdButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 2));
        View fourthButton = binding.tvEditMode;
        fourthButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 3));
        View fifthButton = binding.tvSelectAll;
        fifthButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 4));
        View sixthButton = binding.tvDeleteSelected;
        sixthButton.setOnClickListener(new ClickDispatcher(downloadAdapter, 5));
        // Every button gets the same listener, so the order of this list has no effect.
        for (Object view : Arrays.asList(new View[]{firstButton, secondButton, thirdButton, fourthButton, fifthButton, sixthButton})) {
            ((View) view).setOnKeyListener(this.keyListener);
        }
        // Only the resume-all button gets a focus-change listener.
        this.binding.layoutBtnResumeAll.setOnFocusChangeListener(new TaggedFocusChangeListener(3, this));
    }
}
