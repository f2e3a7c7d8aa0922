package com.valroro.danceplatform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Hands the score screenshot on: "share" to the system chooser, "in" and "vk" to the Instagram
 * and VK apps (the chooser where the app is missing), "save" to the gallery only.
 */
public class Share {
    private Activity activity;

    public Share(Activity _activity) {
        activity = _activity;
    }

    public void shareButtons(Bitmap bitmap, String type, String text) {
        // The gallery gives the image a content Uri that the receiving app can read.
        String image = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
                activity.getString(R.string.app_name), text);
        // The gallery insert above has already run, so "save" only adds the toast and skips
        // sending.
        if (type.equals("save")) {
            Toast.makeText(activity, activity.getString(R.string.saved), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
        send.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the receiving app read the content Uri without needing its own storage permission.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (type.equals("in")) {
            send.setPackage("com.instagram.android");
        } else if (type.equals("vk")) {
            send.setPackage("com.vkontakte.android");
        }
        try {
            // No package means "share" or any unmatched type, and those always go through the
            // chooser.
            activity.startActivity(send.getPackage() == null ? Intent.createChooser(send, null) : send);
        } catch (ActivityNotFoundException e) {
            // The named app is not installed, so clearing the package lets the chooser list every
            // image receiver.
            send.setPackage(null);
            activity.startActivity(Intent.createChooser(send, null));
        }
    }
}
