/*
 * Keeps a local cache of switch icons under files/switch_icons, with one numbered folder per icon
 * holding on/icon.png and off/icon.png. The service first collects the numbers that are already
 * fully stored and sends them to the API. It then downloads the on and off images for each number
 * the reply lists. It runs as JobIntentService work queued through enqueueSwitchIcons, and each
 * download runs inline on that work thread. Failures are only logged, so a broken run keeps
 * whatever it already wrote, and a failed file is deleted so its number does not count as stored
 * next time.
 */
package lt.lanlelin.protegus_g4sgr.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_g4sgr.api.ApiClient;
import lt.lanlelin.protegus_g4sgr.model.SwitchIconsResponse;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchIcons extends JobIntentService {
    /** The icons.url setting; by default the icon host itself. */
    private static final String ICONS_URL = System.getProperty("icons.url", "https://icons.example//");

    public IntentServiceGetSwitchIcons() {
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // This delegates to handleIntent, which does all of the work.
        this.handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        if (intent != null) {
            // The leading "/" in the child name still resolves under getFilesDir(), because
            // File(parent, child) joins the two.
            File listing_dir = new File(getApplicationContext().getFilesDir(), "/switch_icons");
            if(!listing_dir.exists()) {
                // mkdir creates only this single level, and getFilesDir() supplies its parent.
                boolean result = listing_dir.mkdir();

                if (!result) {
                    log("Could not create switch icon folder. Cannot download any icons.");
                    return;
                }
            }

            // Only subfolders whose names parse as integers count as stored icons, e.g. "7" counts
            // and "tmp" does not. A numbered folder counts once both of its icons are stored.
            File[] dirs = listing_dir.listFiles();
            List<Integer> numbers = new ArrayList<>();
            for (File dir : dirs) {
                if (dir.isDirectory() && new File(dir, "on/icon.png").exists() && new File(dir, "off/icon.png").exists()) {
                    try {
                        int number = Integer.parseInt(dir.getName());
                        numbers.add(number);
                    } catch (Exception e) {
                        if (e.getMessage() == null) {
                            log("Ikonos katalogo numeris negeras. Klaidos teksto nera.");
                        } else {
                            log("Ikonos katalogo numeris negeras: " + e.getMessage());
                        }
                    }
                }
            }

            // The boxed list is copied into an int[] because the API call takes a primitive array.
            // For example, stored folders 3 and 7 give {3, 7}, in listFiles order, which is not
            // sorted.
            int[] numbers_c = new int[numbers.size()];
            for (int i = 0; i < numbers_c.length; i++) {
                numbers_c[i] = numbers.get(i);
            }

            // The numbers downloaded below come from the reply's getNumbers(), not from this
            // array, and the code does not compare the two.
            Call<SwitchIconsResponse> call = ApiClient.getApi().getSwitchIcons(numbers_c);
            Response<SwitchIconsResponse> response = null;
            try {
                log("Getting switch icons...");
                response = call.execute();
                if (response.isSuccess()) {
                    log("Success");
                    SwitchIconsResponse body = response.body();
                    String icons_txt = body.getIcons();
                    // Both texts end the run before parsing, because "[]" is a JSON array rather
                    // than an object and would make the JSONObject constructor throw.
                    if (icons_txt.equals("[]") || icons_txt.equals("")) {
                        log("No new icons to download.");
                        return;
                    }

                    // icons is keyed by icon number. Each entry holds path "1" for the on state
                    // and "0" for the off state. A number in getNumbers that is missing from
                    // icons throws and ends the whole loop.
                    JSONObject icons = new JSONObject(body.getIcons());
                    int[] new_numbers = body.getNumbers();
                    for (int new_number : new_numbers) {
                        log("Handle icon number " + new_number);
                        JSONObject icon_urls = icons.getJSONObject(String.valueOf(new_number));
                        // The folder path is built from the number, for example 7 gives
                        // files/switch_icons/7.
                        File icon_dir = new File(getApplicationContext().getFilesDir(), "/switch_icons/" + new_number);

                        log("Check dir " + icon_dir.getPath());
                        if(!icon_dir.exists()) {
                            log("Creating...");
                            // The result of mkdir is ignored, and the existence check below
                            // decides whether to go on. A folder that could not be made, or a
                            // plain file with that name, silently skips this number.
                            icon_dir.mkdir();
                        }

                        if(icon_dir.exists() && icon_dir.isDirectory()) {
                            log("Good");

                            File on_icon_dir = new File(icon_dir.getPath(), "/on");
                            log("Check dir " + on_icon_dir.getPath());
                            if(!on_icon_dir.exists()) {
                                log("Creating...");
                                on_icon_dir.mkdir();
                            }
                            if (on_icon_dir.exists() && on_icon_dir.isDirectory()) {

                                log("Good");
                                // The reply's ".svg" path is switched to ".png", for example
                                // "a/7.svg" becomes "a/7.png". getString throws if key "1" is
                                // missing, which ends the whole loop.
                                log("Downloading image file " + icon_urls.getString("1").replace(".svg", ".png") + " ...");
                                String url = ICONS_URL + icon_urls.getString("1").replace(".svg", ".png");

                                // Start in the same thread, because we are already enqueued on a background thread
                                downloadFile(url, on_icon_dir.getPath() + "/icon.png");
                                log("Done");
                            }

                            // The off folder is handled even when the on download failed, because
                            // downloadFile swallows its own errors, so both states are always
                            // tried.
                            File off_icon_dir = new File(icon_dir.getPath(), "/off");
                            log("Check dir " + off_icon_dir.getPath());
                            if(!off_icon_dir.exists()) {
                                log("Creating...");
                                off_icon_dir.mkdir();
                            }
                            if (off_icon_dir.exists() && off_icon_dir.isDirectory()) {

                                log("Good");
                                log("Downloading image file " + icon_urls.getString("0").replace(".svg", ".png") + " ...");
                                // This is the same as the on state but reads key "0", and it also
                                // throws, ending the loop, if that key is missing.
                                String url = ICONS_URL + icon_urls.getString("0").replace(".svg", ".png");

                                // Start in the same thread, because we are already enqueued on a background thread
                                downloadFile(url, off_icon_dir.getPath() + "/icon.png");
                                log("Done");
                            }
                        }
                    }
                } else {
                    log("Failed");
                }
            } catch (Exception e) {
                // Any exception here, whether a network, JSON or missing-key error, ends the whole
                // run. Icons written before it stay on disk and count as stored next time.
                log(e.getMessage());
            }
        }
    }

    public static void enqueueSwitchIcons(Intent work, Context context) {
        // JobIntentService needs one fixed job id per service class, and the other queued services
        // shown use 2 and 3.
        JobIntentService.enqueueWork(context, IntentServiceGetSwitchIcons.class, 4, work);
    }

    /**
     * Writes the downloaded bytes to outputFileName, replacing any earlier file. Errors only log
     * and remove the file, so the icon is asked for again and the caller carries on.
     */
    private void downloadFile(String url, String outputFileName) {
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();

            // Try-with-resources closes both streams even on error. The output file is opened, and
            // so truncated, before any byte is read.
            try (BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream fos = new FileOutputStream(outputFileName)) {

                // The whole image is buffered in memory and then written in one call. Reading byte
                // by byte stays cheap because BufferedInputStream fills its buffer in larger
                // reads.
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                int current = 0;

                while ((current = is.read()) != -1) {
                    bao.write(current);
                }
                fos.write(bao.toByteArray());
            }
        } catch (Exception e) {
            log(e.getMessage());
            new File(outputFileName).delete();
        }
    }

    // Logging is disabled.
    private void log(String msg) {}
}
