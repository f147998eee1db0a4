/*
 * Stand-in for me.leefeng.promptlibrary.PromptDialog (a prompt/loading overlay library), which no
 * registry serves. The real dialog draws its prompts over the activity and, on Back, closes a prompt
 * that is showing (false: the key is used up) or returns true when none is. The app only creates one
 * and asks it about Back; it shows no prompt through it (the stand-in has only the members the app
 * calls), so nothing is ever on screen and Back is left to the activity.
 */
package me.leefeng.promptlibrary;

import android.app.Activity;

public class PromptDialog {
    private final Activity activity;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    /** True when no prompt is showing (always, here): the activity handles Back itself. */
    public boolean onBackPressed() {
        return true;
    }
}
