/*
 * Copies plain text to the Android clipboard and reads the first clipboard item back as text for a
 * Unity callback. Both public methods hand their work to the activity's UI thread through
 * runOnUiThread, so the clipboard is touched there and not on the caller's thread. Reading goes
 * through CoerceToText, which tries the item's text, then text streamed from its content URI, then
 * the URI string, then the Intent as a URI string, and otherwise yields an empty string.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.obsazo.Utils.Callbacks.UnityCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ClipboardUtils
{
    /**
     * Nothing is returned, because the clip is set later on the UI thread. Any failure there, such
     * as a missing clipboard service, is only printed. The label is the clip's user-visible
     * description and the text is its content.
     */
    public static void CopyToClipboard(final Activity activity, final String label, final String text)
    {
        // runOnUiThread runs the Runnable at once when already on the UI thread and queues it
        // otherwise; only run() of the wrapping Thread is used, and the thread itself is not
        // started.
        activity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    ClipboardManager clipboard = (ClipboardManager)activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(label, text);
                    clipboard.setPrimaryClip(clip);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * The callback is invoked on the UI thread with the first item's text, or with an empty string
     * when the clipboard holds no clip.
     */
    public static void ReadFromClipboard(final Activity activity, final UnityCallback unityCallback)
    {
        activity.runOnUiThread(new Thread(new Runnable()
        {
            public void run()
            {
                Context ctx = activity.getApplicationContext();
                ClipboardManager clipboard = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = clipboard.getPrimaryClip();

                String clipContents = "";

                // Make sure there is a clip before reading its first item
                if (clip != null)
                {
                    // Only the first item is read; any further items of a multi-item clip are
                    // ignored.
                    ClipData.Item clipItem = clip.getItemAt(0);
                    clipContents = CoerceToText(ctx, clipItem).toString();
                }

                unityCallback.callBack(clipContents);
            }
        }));
    }

    /**
     * Returns a text form of one clip item from the first source present, in this order: text, URI
     * content, URI string, Intent URI. An item with none of them yields an empty string.
     */
    private static CharSequence CoerceToText(Context context, ClipData.Item item)
    {
        // If this Item has an explicit textual value, simply return that.
        CharSequence text = item.getText();
        if (text != null) {
            Log.d("Unity", "CoerceToText : Got text - " + text);
            return text;
        }

        // If this Item has a URI value, try using that.
        Uri uri = item.getUri();
        if (uri != null) {

            // First see if the URI can be opened as a plain text stream
            // (of any sub-type).  If so, this is the best textual
            // representation for it.
            FileInputStream stream = null;
            try {
                // Ask for a stream of the desired type.
                AssetFileDescriptor descr = context.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
                stream = descr.createInputStream();
                // The stream is decoded as UTF-8, whatever charset the provider used.
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

                // Got it...  copy the stream into a local string and return it.
                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int len;
                // Reads in 8192-char chunks until read reports the end of the stream with -1.
                while ((len = reader.read(buffer)) > 0) {
                    builder.append(buffer, 0, len);
                }
                Log.d("Unity", "CoerceToText : Got text - builder.toString() - " + builder.toString());
                return builder.toString();

            } catch (FileNotFoundException e) {
                Log.d("Unity", "CoerceToText : FileNotFoundException");
                // Unable to open content URI as text...  not really an
                // error, just something to ignore.
                e.printStackTrace();

            } catch (IOException e) {
                Log.d("Unity", "CoerceToText : IOException");
                // Something bad has happened.
                e.printStackTrace();

            } finally {
                // stream is still null if opening failed, so close is only attempted on a stream
                // that was actually created.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.d("Unity", "IOException : IOException");
                        e.printStackTrace();
                    }
                }
            }
            // If we couldn't open the URI as a stream, then the URI itself
            // probably serves fairly well as a textual representation.
            Log.d("Unity", "CoerceToText : Got text - uri.toString() - " + uri.toString());
            // Reached after either caught exception, so a URI that can't be read as text still
            // yields its string form.
            return uri.toString();
        }

        // Finally, if all we have is an Intent, then we can just turn that
        // into text.  Not the most user-friendly thing, but it's something.
        Intent intent = item.getIntent();
        if (intent != null) {
            Log.d("Unity", "CoerceToText : Got text - intent.toUri - " + intent.toUri(Intent.URI_INTENT_SCHEME));
            // URI_INTENT_SCHEME yields an "intent:" string that encodes the Intent.
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }

        // Shouldn't get here, but just in case...
        return "";
    }


}
