/*
 * Exposes a web-view plugin named SharePlus whose three entry points build an Android send intent
 * from the call's arguments and show the system chooser. share combines text, a link and file
 * paths. shareText sends only text. shareXFileByLink turns one URL into a local file. File paths
 * become content URIs under the app's FileProvider authority, and prepareShareFiles sets the type,
 * stream extras and read permission. startShare opens the chooser for a result, a receiver
 * registered in load records which target was picked, and activityResult reports that package. The
 * isPresenting flag allows one chooser at a time and is cleared only in activityResult.
 */
package cc.dormerex.lib_share;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.ActivityCallback;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.JSArray;
import cc.dormerex.lib_webview.JSObject;
import file.FileHelper;
import androidx.activity.result.ActivityResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "SharePlus")
@Keep
public class ShareCapPlugin extends Plugin {
    private static String TAG = "ShareCapPlugin";

    /**
     * Set by handleOnStop while a chooser is open; activityResult treats a stopped host as a
     * finished share even with a canceled result code, and startShare resets it before each
     * chooser.
     */
    private boolean stopped = false;
    /**
     * Prevents overlapping shares: set just before the chooser starts and cleared in
     * activityResult; every entry point rejects calls while it is true.
     */
    private boolean isPresenting = false;
    /**
     * Target picked in the chooser, written by the receiver created in load and read in
     * activityResult; reset to null before each chooser so an earlier pick is never reported.
     */
    private ComponentName chosenComponent;
    private BroadcastReceiver broadcastReceiver;

    @ActivityCallback
    @Keep
    private void activityResult(PluginCall call, ActivityResult result) {
        final JSObject ret = new JSObject();

        // Example: the user picks an app and returns with RESULT_CANCELED, but the host activity
        // was stopped meanwhile, so stopped is true and the call still resolves with success. Only
        // a cancel without a stop gives success false; both branches resolve and never reject.
        if (result.getResultCode() != Activity.RESULT_CANCELED || stopped) {
            ret.put("success", true);
            if (chosenComponent != null) {
                ret.putString("activityType", chosenComponent.getPackageName());
            } else {
                // No chooser broadcast arrived, so activityType is an empty string rather than
                // absent.
                ret.putString("activityType", "");
            }
            call.resolve(ret);
        } else {
            ret.put("success", false);
            ret.putString("error_message", "用户取消分享");
            call.resolve(ret);
        }
        // Cleared on both branches so the next share call is accepted.
        this.isPresenting = false;
    }

    /**
     * Asks the content resolver first, which can name the type of a FileProvider URI, then falls
     * back to the URL's file extension; returns null when neither gives a type.
     */
    private String getMimeType(Uri uri) {
        String mimeType = this.getContext().getContentResolver().getType(uri);
        if (mimeType == null) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (!TextUtils.isEmpty(fileExtension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
        }
        Log.i(ShareCapPlugin.TAG, "getMimeType " + uri.toString() + "; " + mimeType);
        return mimeType;
    }

    private ComponentName getParcelableExtraLegacy(Intent intent, String key) {
        return intent.getParcelableExtra(key);
    }

    /**
     * Turns each files entry into a content URI under the authority packageName + ".fileprovider".
     * A "file:" URL is used by its path directly; anything else goes through
     * FileHelper.convertToFile, and a null result drops the entry. An entry that throws, such as a
     * non-string item or a file outside the provider's paths, is skipped silently, so the list can
     * be shorter than the input or empty.
     */
    private ArrayList<Uri> getUrisFromFiles(JSArray files) {
        ArrayList<Uri> filesArrayList = new ArrayList<>();
        try {
            List<Object> list = files.toList();
            for (int i = 0; i < list.size(); i++) {
                try {
                    String path = (String) list.get(i);
                    if (this.isFileUrl(path)) {
                        File file = new File(Uri.parse(path).getPath());
                        Uri uri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", file);
                        filesArrayList.add(uri);
                    } else {
                        File file = FileHelper.convertToFile(path, "");
                        if (file != null) {
                            Uri uri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", file);
                            filesArrayList.add(uri);
                        }
                    }
                } catch (Exception e) {
                    // 不导出该文件
                }
            }
        } catch (Exception e) {
            // 不导出文件
        }
        return filesArrayList;
    }

    private boolean isFileUrl(String url) {
        // Only the "file:" prefix counts; "content:" or bare paths go the FileHelper route.
        return url.startsWith("file:");
    }

    private boolean isHttpUrl(String url) {
        // A plain prefix test, so both http and https links pass.
        return url.startsWith("http");
    }

    /**
     * Fills type, stream extras and flags on shareIntent. On false the call has already been
     * rejected, so callers must return without calling startShare. The empty check here also
     * covers every path having been dropped by getUrisFromFiles.
     */
    private boolean prepareShareFiles(ArrayList<Uri> fileUris, Intent shareIntent, PluginCall call) {
        try {
            if (fileUris.isEmpty()) {
                call.reject("文件为空，无法分享");
                return false;
            }
            for (Uri uri : fileUris) {
                String type = this.getMimeType(uri);
                if (type == null || fileUris.size() > 1){
                    // 多个文件或者不能识别
                    type = "*/*";
                }
                // This replaces a text/plain type that share may have set, so a share with both
                // text and files carries the file type.
                shareIntent.setType(type);
                Log.i(ShareCapPlugin.TAG, "set type " + type);
            }
            Log.i(ShareCapPlugin.TAG, "file size  " + fileUris.size());
            if (fileUris.size() > 1) {
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            } else if (fileUris.size() == 1) {
                // On Android 10 and later the URI is also attached as clip data, which carries the
                // read grant below to the receiving app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // For SDK > 28
                    shareIntent.setClipData(ClipData.newRawUri("", fileUris.get(0)));
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
            }
            // setFlags replaces any earlier flags with the read grant for the shared URIs.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return true;
        } catch (Exception e) {
            call.reject(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Wraps shareIntent in a chooser and starts it for a result routed to activityResult. It
     * repeats the isPresenting check because all three entry points reach it.
     */
    private void startShare(String title, PluginCall call, Intent shareIntent) {
        if (!isPresenting) {
            int pendingIntentFlags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android S and above: Use FLAG_MUTABLE
                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            } else {
                // Below Android S: Use FLAG_UPDATE_CURRENT
                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android U and above: Add FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
                pendingIntentFlags |= PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT;
            }
            // The broadcast action is the EXTRA_CHOSEN_COMPONENT string, the same action the
            // receiver in load filters on, so the chooser's callback with the picked component
            // lands there. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // shares; FLAG_MUTABLE lets the chooser fill in the extra.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(Intent.EXTRA_CHOSEN_COMPONENT), pendingIntentFlags);
            // defaults to a chooser dialog with anything that supports the Intent
            Intent chooser = Intent.createChooser(shareIntent, title, pendingIntent.getIntentSender());
            // Cleared before starting so activityResult reports only a pick made in this chooser.
            chosenComponent = null;
            chooser.addCategory(Intent.CATEGORY_DEFAULT);
            // Both flags are set before the activity starts, so a stop during the chooser and a
            // second call are both seen.
            this.stopped = false;
            this.isPresenting = true;
            startActivityForResult(call, chooser, "activityResult");
        } else {
            call.reject("正在分享中，请稍候重试");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters the receiver created in load; skipped if load never ran.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        // Recorded so activityResult can tell that the host left the foreground while the chooser
        // was showing.
        this.stopped = true;
    }

    // 注册方法
    @Override
    public void load() {
        // Stores the component from the chooser's callback broadcast; Android 13 and later use the
        // typed getParcelableExtra overload, older versions the untyped one.
        broadcastReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            chosenComponent =
                                    intent.getParcelableExtra(
                                            Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
                        } else {
                            chosenComponent =
                                    getParcelableExtraLegacy(intent, Intent.EXTRA_CHOSEN_COMPONENT);
                        }
                    }
                };

        // Android 13 and later take an export flag; RECEIVER_EXPORTED lets the broadcast sent by
        // the chooser through the PendingIntent reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext()
                    .registerReceiver(
                            broadcastReceiver,
                            new IntentFilter(Intent.EXTRA_CHOSEN_COMPONENT),
                            Context.RECEIVER_EXPORTED);
        } else {
            getContext()
                    .registerReceiver(
                            broadcastReceiver, new IntentFilter(Intent.EXTRA_CHOSEN_COMPONENT));
        }
    }

    @PluginMethod
    @Keep
    public void share(PluginCall call) {
        if (!this.isPresenting) {
            String title = call.getString("title", "");
            String text = call.getString("text");
            String url = call.getString("url");
            JSArray files = call.getArray("files");
            String dialogTitle = call.getString("dialogTitle", "分享");
            // Rejects a call with no text, no url and no files; an empty files array counts as no
            // files.
            if (text == null && url == null && (files == null || files.length() == 0)) {
                call.reject("必须传入消息、链接或文件");
                return;
            }
            if (url != null && !this.isHttpUrl(url)) {
                call.reject("链接格式不支持");
                return;
            }
            Intent shareIntent;
            // Zero or one file uses ACTION_SEND and more than one uses ACTION_SEND_MULTIPLE,
            // matching how prepareShareFiles adds the URIs as a single extra or a list.
            if (files == null || files.length() <= 1) {
                shareIntent = new Intent(Intent.ACTION_SEND);
            } else {
                shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            }
            if (text == null && url == null) {
            } else {
                if (text == null) {
                    text = url;
                } else if (url != null) {
                    text = text + " " + url;
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setTypeAndNormalize("text/plain");
            }
            // title defaults to an empty string when absent, so the subject is normally set, even
            // if empty.
            if (title != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            if (files == null || files.length() == 0) {
                // 不发送文件
            } else {
                ArrayList<Uri> fileUris = getUrisFromFiles(files);
                // A false return means prepareShareFiles already rejected the call.
                if (!prepareShareFiles(fileUris, shareIntent, call)) {
                    return;
                }
            }
            startShare(dialogTitle, call, shareIntent);
        } else {
            call.reject("正在分享中，请稍候重试");
        }
    }

    @PluginMethod
    @Keep
    public void shareText(PluginCall call) {
        if (!this.isPresenting) {
            // A missing or empty text is rejected; otherwise a plain-text ACTION_SEND goes to the
            // chooser with a fixed dialog title.
            String text = call.getString("text", "");
            if (TextUtils.isEmpty(text)) {
                call.reject("文字为空，无法分享");
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setTypeAndNormalize("text/plain");
            startShare("分享文本", call, shareIntent);
        } else {
            call.reject("正在分享中，请稍候重试");
        }
    }

    /**
     * 根据Url分享文件（在线加载或者本地加载）
     *
     * @param call JSCall
     */
    @PluginMethod
    @Keep
    public void shareXFileByLink(PluginCall call) {
        if (!this.isPresenting) {
            String fileUrl = call.getString("url", "");
            String fileName = call.getString("fileName", "");
            if (TextUtils.isEmpty(fileUrl)) {
                call.reject("文件地址为空，无法分享");
                return;
            }
            // FileHelper.convertToFile turns the URL into a local file named by fileName; a null
            // result is reported as a download error and ends the call.
            File file = FileHelper.convertToFile(fileUrl, fileName);
            if (file == null) {
                call.reject("下载文件错误");
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            ArrayList<Uri> fileUris = new ArrayList<>();
            // The file must lie under a path configured for the package's FileProvider, or
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".fileprovider", file);
            fileUris.add(uri);
            if (!prepareShareFiles(fileUris, shareIntent, call)) {
                return;
            }
            startShare("分享文件", call, shareIntent);
        } else {
            call.reject("正在分享中，请稍候重试");
        }
    }

}
