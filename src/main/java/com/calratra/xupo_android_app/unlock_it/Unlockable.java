/*
 * Models a feature bought with points, holding a title, description, cost, icon and an unlocked
 * flag kept only in memory. showDialog shows the details and, when the feature is locked, offers
 * an Unlock button. Clicking it runs unlock to deduct points when enough are held, then the
 * subclass's onUnlock, then an upload of the user record. Saving the result is left to the
 * subclass, since this class stores the flag only in its field.
 */
package com.calratra.xupo_android_app.unlock_it;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;

abstract class Unlockable {

    private final String title;
    private final String description;
    private final int points;
    private final Drawable icon;
    private boolean unlocked;


    /**
     * Arguments come in the order title, points, description, icon. That is not the order the
     * fields are declared in.
     */
    Unlockable(String title, int points, String description, Drawable icon) {

        this.title = title;
        this.description = description;
        this.points = points;
        this.icon = icon;

    }


    /**
     * This method will execute on unlock action.
     */
    abstract void onUnlock();


    String getTitle() {

        return title;

    }


    int getPoints() {

        return points;

    }


    boolean isUnlocked() {

        return unlocked;

    }


    void setUnlocked(boolean unlocked) {

        this.unlocked = unlocked;

    }


    Drawable getIcon() {

        return icon;

    }


    /**
     * Triggers an Alert Dialog that describes this feature.
     */
    void showDialog(final Context context) {

        String temp, button = "Okay";

        AlertDialog.Builder adBuilder =
                new AlertDialog.Builder(context, R.style.alertDialog);

        // Defaults button to "Okay", but changes it to "Unlock" if not activated.
        temp = title + "\n\n" + description;
        if (!isUnlocked()) {
            temp += "\n\nUnlock now for: " + points + " points!";
            button = "Unlock";
        }

        adBuilder.setMessage(temp)
                .setCancelable(true)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int id) {
                        // The flag is checked again when the button is clicked. onUnlock and the
                        // upload run even when unlock refused for lack of points, so subclasses
                        // must test isUnlocked themselves.
                        if (!isUnlocked()) {
                            unlock(context);
                            onUnlock();
                            XupoUpdaterService.uploadUserRecord();
                        }
                    }
                });

        AlertDialog alertDiag = adBuilder.create();
        alertDiag.show();

    }


    /**
     * Deducts points, alerts, and sets status to unlocked.
     *
     * @param context Context used to show the toast.
     */
    private void unlock(Context context) {

        // Example: holding 120 points, a 100-point feature leaves 20 and is marked unlocked.
        // Holding 80, the user only sees the "Not enough points" toast and nothing changes.
        if (LocalSettings.getPointCount() >= points) {
            LocalSettings.setPointCount(LocalSettings.getPointCount() - points);
            setUnlocked(true);
            Toast.makeText(context, "Unlocked " + title + " for " + points + " points!",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Not enough points for " + title,
                    Toast.LENGTH_SHORT).show();
        }

    }

}
