package nu.bi.coreapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * custom webchome client to show page progress, pass on permission requests and handle
 * choosing a file, recording audio or taking an image
 */
public class BinuWebChromeClient extends WebChromeClient {

  /**
   * The host carries out the permission prompts and starts the file chooser intent. This class
   * only forwards the requests.
   */
  public interface OnWebkitListener {
    void onWebkitPermissionRequested (PermissionRequest request);
    void onWebkitGeolocationPermissionRequested (String origin,
                                                 GeolocationPermissions.Callback callback);
    void onFileChooserActivity (ValueCallback<Uri[]> callback, Intent intent,
                                FileChooserParams fileChooserParams);
  }

  public final OnWebkitListener listener;
  /**
   * Optional and assigned after construction. While it is null, progress updates are ignored.
   */
  public ProgressBar progressBar;

  /**
   * Instantiates a new Webkit client.
   *
   * @param webkitListener the webkit listener
   */
  public BinuWebChromeClient(@NonNull final OnWebkitListener webkitListener) {
    super();
    listener = webkitListener;
  }

  @Override
  public void onGeolocationPermissionsShowPrompt (String origin,
                                                  GeolocationPermissions.Callback callback) {
    String.format("onGeolocationPermissionsShowPrompt: origin=[%s]", origin);
    listener.onWebkitGeolocationPermissionRequested(origin, callback);
  }

  @Override
  public void onPermissionRequest (PermissionRequest request) {
    String.format("onPermissionRequest: [%s]", Arrays.toString(request.getResources()));
    listener.onWebkitPermissionRequested(request);
  }

  @Override
  public void onProgressChanged (WebView view, int newProgress) {
    if (progressBar != null) {
      // The bar stays visible below 100 and is hidden at 100 or above.
      if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
        progressBar.setVisibility(View.VISIBLE);
      }
      progressBar.setProgress(newProgress);
      if (newProgress >= 100) {
        progressBar.setVisibility(View.GONE);
      }
      else {
        progressBar.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * We want to access the file picker and the image/audio capture. So we make intents for
   * both and add them to the chooser
   *
   * @param webView           topmost WebView
   * @param filePathCallback  callback to return the file name
   * @param fileChooserParams paramters for chooser
   * @return true if we handle this
   */
  @Override
  public boolean onShowFileChooser (WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                    FileChooserParams fileChooserParams) {

    ArrayList<Intent> captureIntents = new ArrayList<>();
    ArrayList<String> mediaTypeArray = new ArrayList<>();
    Intent intent = null;
    Uri resultTarget = null;
    // The direct-capture shortcut below applies only when the page declared exactly one accept
    // type.
    int acceptTypeCount =  fileChooserParams.getAcceptTypes().length;
    for (String mediaType : fileChooserParams.getAcceptTypes()) {

      // make sure the media type is properly formatted
      mediaType = Intent.normalizeMimeType(mediaType);
      System.out.printf("%s: mediaType=[%s]\n", LOG_TAG, mediaType);
      assert mediaType != null;

      // if it is image, add a separate capture intent
      if (mediaType.startsWith("image/")) {
        Context ctx = webView.getContext();
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // prepare file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "CAP_" + timeStamp + "_";
        File f = null;
        try {
          f = File.createTempFile(imageFileName, ".jpg", ctx.getExternalFilesDir(
              Environment.DIRECTORY_PICTURES));

        } catch (IOException e) {
          e.printStackTrace();
        }
        // If the temp file could not be created, the capture intent is sent without EXTRA_OUTPUT.
        if (f != null) {
          String.format("onFileChooserActivity: file=[%s]", f.getAbsolutePath());
          // The authority must match the FileProvider declared for this package as
          // "<package>.fileprovider".
          intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ctx,
              ctx.getPackageName() + ".fileprovider", f));

        }

        // if capture requested and exactly one parameter was passed, we use it and skip
        // chooser
        if (fileChooserParams.isCaptureEnabled() && acceptTypeCount == 1) {
          break;
        }

        // for chooser because it seems only image capture intent has [MediaStore.EXTRA_OUTPUT]
        resultTarget = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        captureIntents.add(intent);
      }

      // else if it audio, add a separate capture intent
      else if (mediaType.startsWith("audio/")) {
        intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        // if capture requested and exactly one parameter was passed, we use it and skip
        // chooser
        if (fileChooserParams.isCaptureEnabled() && acceptTypeCount == 1) {
          break;
        }
        captureIntents.add(intent);
      }
      // Empty accept types are dropped, so an empty list means the picker gets no MIME filter.
      if (!mediaType.isEmpty()) mediaTypeArray.add(mediaType);
    }

    // create our file choose intent
    Intent filePickerIntent = fileChooserParams.createIntent();
    if (!captureIntents.isEmpty()) {
      // using chooser puts intents in front of the mime type intent
      intent = new Intent(Intent.ACTION_CHOOSER);
      intent.putExtra(Intent.EXTRA_INTENT, filePickerIntent);
      intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
          captureIntents.toArray(new Intent[0]));
      intent.putExtra("PHOTO_URI", resultTarget);

    }
    else if (intent == null) {
      intent = filePickerIntent;
      // clear the type so the picker falls back on the MIME types extra
      intent.setType(null);
      if (mediaTypeArray.size() > 0) {
        String.format("onShowFileChooser: normalised media types [%s] " +
            "count[%d]\n", mediaTypeArray, mediaTypeArray.size());
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mediaTypeArray.toArray(new String[0]));
      }
    }

    System.out.printf("%s: ShowFileChooser: intent action=[%s] categories=[%s] type=[%s] " +
            "capture=[%s]%n\n", LOG_TAG, intent.getAction(), intent.getCategories(),
        intent.getType(), fileChooserParams.isCaptureEnabled());
    // Returning true commits this client to the request. The listener must deliver a result, or
    // null, through filePathCallback.
    listener.onFileChooserActivity(filePathCallback, intent, fileChooserParams);
    return true;
  }


  private static final String LOG_TAG = "BinuWebChromeClient";
}
