/*
 * Runs an announcement send off the main thread. doInBackground unpacks a Message's arg1 and data
 * Bundle into targets, text and local file paths, then dispatchSend uploads each usable file and
 * passes the collected attachment entries to one listener callback picked by the target. Each
 * upload first asks the server, through DataManager, for a signed URL, then hands the file to
 * S3Uploader, whose success callback appends to a sendOptions JsonArray shared by the whole run.
 * The uploadFailed field is shared by every upload of a run, and once it is set the forward step
 * is skipped. With no listener the uploads still run, but photos go uncompressed and nothing is
 * reported.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements.sendservice;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.s3Upload.UploadResponseModel;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.utils.CommonUtils;
import co.valmera.app.utils.FileUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import data.DataManager;

import helpers.ActivityUtils;
import helpers.S3Uploader;

import listeners.FileUploadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class SendAnnouncementTask extends AsyncTask<Message, Void, Void> {

    /**
     * Supplies the access token and the signed-URL request in uploadToServer, and is also handed
     * to each S3Uploader.
     */
    public DataManager uploadApi;
    /**
     * May be null; every callback site checks it first, and doInBackground reads it, so it must be
     * set before the task runs.
     */
    public SendAnnouncementListener listener;
    /** Set when an attached file could not be uploaded; the announcement is then not sent. */
    public boolean uploadFailed;

    public SendAnnouncementTask(DataManager uploadApi) {
        this.uploadApi = uploadApi;
    }

    /**
     * Every callback is invoked directly from doInBackground's call chain, so it runs on the
     * background thread and not on the main thread.
     */
    public interface SendAnnouncementListener {
        /**
         * Its result replaces the photo file, so it is what gets validated and uploaded.
         */
        File compressFile(File file);
        /**
         * Called once per file, before that file's signed-URL request, and always with true and a
         * count of 1.
         */
        void onFileUploadStarted(boolean bool, int addded, int type, ArrayList<BatchBaseModel> batches, ArrayList<String> photos,
                                 ArrayList<String> docs, ArrayList<String> audios, String message, JsonArray sendOptions);
        void onBatchesSend(int type, ArrayList<BatchBaseModel> batches, ArrayList<String> photos, ArrayList<String> docs,
                           ArrayList<String> audios, String message, JsonArray sendOptions, boolean isQuiz);
        /**
         * Receives msg.arg1 as the type, the same value passed to the other callbacks.
         */
        void onSendComplete(int type);

        void onCourseSend(int type, int courseId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message, JsonArray sendOptions, boolean isQuiz);

        void onOnlineCourseSend(int type, int courseId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message, JsonArray sendOptions, boolean isQuiz);
        void onAttachmentsSend(int type, int batchId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, ArrayList<Attachment> prefilledAttachments, String message, JsonArray sendOptions, boolean isQuiz, int metaAnnouncementId);
    }

    @Override
    public Void doInBackground(Message... msgs) {
        // Only the first Message is read; its arg1 is the send type passed to every callback.
        Message msg = msgs[0];
        int type = msg.arg1;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            // Stays null when the key is absent, and the null is forwarded as is.
            String message = null;
            if (bundle.getString("param_message") != null) {
                message = bundle.getString("param_message");
            }

            // -1 stands for no course and is only replaced when the key is present.
            int courseId = -1;
            if (bundle.containsKey("PARAM_COURSE_ID")) {
                courseId = bundle.getInt("PARAM_COURSE_ID");
            }

            boolean isOnlineCourseDashboard = false;
            if (bundle.containsKey("PARAM_IS_ONLINE_COURSE")) {
                isOnlineCourseDashboard = bundle.getBoolean("PARAM_IS_ONLINE_COURSE");
            }

            // getInt gives 0 for a missing key, so a send with neither batch id nor batches
            // reaches onCourseSend with 0.
            int batchId = bundle.getInt("PARAM_BATCH_ID");
            // Left null when absent, which later selects the single-batch forward over the
            // batch-list one.
            ArrayList<BatchBaseModel> batches = null;
            if (bundle.getParcelableArrayList("param_batches") != null) {
                batches = bundle.getParcelableArrayList("param_batches");
            }

            // The file lists default to empty instead of null because dispatchSend calls size() on
            // each of them.
            ArrayList<String> photos = new ArrayList<>();
            if (bundle.getStringArrayList("param_photos") != null) {
                photos = bundle.getStringArrayList("param_photos");
            }

            ArrayList<String> docs = new ArrayList<>();
            if (bundle.getStringArrayList("param_docs") != null) {
                docs = bundle.getStringArrayList("param_docs");
            }

            ArrayList<String> audios = new ArrayList<>();
            if (bundle.getStringArrayList("param_audios") != null) {
                audios = bundle.getStringArrayList("param_audios");
            }
            ArrayList<Attachment> prefilledAttachments = new ArrayList<>();
            if(bundle.getParcelableArrayList("PARAM_PREFILLED_ATTACHMENTS") != null){
                prefilledAttachments = bundle.getParcelableArrayList("PARAM_PREFILLED_ATTACHMENTS");
            }
            // A missing edit flag means a new announcement; a missing announcement id reads as 0.
            Boolean isEditAnnouncement = bundle.getBoolean("PARAM_EDIT_ANNOUNCEMENT", false);
            int announcementId = bundle.getInt("PARAM_ANNOUNCEMENT_ID");
            // isQuiz is read from the PARAM_SEND_SMS key and is true when that key is absent.
            boolean isQuiz = bundle.getBoolean("PARAM_SEND_SMS", true);
            // sendOptions is passed as null so dispatchSend starts a fresh array for this run.
            dispatchSend(type, courseId, isOnlineCourseDashboard, batchId, batches, photos, docs, audios, message, null, isQuiz, prefilledAttachments, isEditAnnouncement, announcementId);
        }

        // Runs whether or not the bundle was present and whether or not a forward happened, so the
        // listener learns the run ended in every case that returns normally.
        if (listener != null) {
            listener.onSendComplete(msg.arg1);
        }
        return null;
    }

    /**
     * Asks synchronously for a signed upload URL. The body is returned only on 200. A 401 is
     * routed through RetrofitException.handleError. Any other code, or an IOException, yields
     * null, and uploadFile then marks the upload failed.
     */
    public UploadResponseModel uploadToServer(JsonObject param) {
        // execute() blocks until the response arrives, which is allowed because this runs from
        // doInBackground.
        Call<UploadResponseModel> request = uploadApi.requestSignedUrls(uploadApi.getAccessToken(), param);
        try {
            Response<UploadResponseModel> response = request.execute();
            if (response.code() == 200) {
                return response.body();
            } else if (response.code() == 401) {
                // The exception is built from the request URL and the response; nothing is
                // returned for a 401, so the caller still sees null.
                RetrofitException retrofitException = RetrofitException.httpError(response.raw().request().url().toString(), response, null);
                retrofitException.handleError();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Uploads run photos first, then docs, then audios, and all append to the same sendOptions.
     * After that, unless an upload failed, exactly one forward runs, by precedence: online course,
     * then edit, then batch list, then single batch. The three file lists must be non-null because
     * size() is called on each.
     */
    public final void dispatchSend(int type, int courseId, boolean isOnlineCourseDashboard, int batchId, ArrayList<BatchBaseModel> batches, ArrayList<String> photos, ArrayList<String> docs,
                              ArrayList<String> audios, String message, JsonArray sendOptions, boolean isQuiz, ArrayList<Attachment> prefilledAttachments, boolean isEditAnnouncement, int metaAnnouncementId) {
        // A caller may pass an existing array to collect entries into; a null one is replaced
        // here.
        if (sendOptions == null) {
            sendOptions = new JsonArray();
        }

        if (photos.size() > 0) {
            uploadPhotos(type, batches, photos, docs, audios, message, sendOptions);
        }

        if (docs.size() > 0) {
            uploadDocs(type, batches, photos, docs, audios, message, sendOptions);
        }

        if (audios.size() > 0) {
            uploadAudios(type, batches, photos, docs, audios, message, sendOptions);
        }

        // Nothing is sent without a file that failed to upload.
        if (uploadFailed) {
            return;
        }

        // Example: with the online-course flag true, onOnlineCourseSend is called even if batches
        // or the edit flag are also set.
        if(isOnlineCourseDashboard){
            forwardToOnlineCourse(type, courseId, photos, docs, audios, message, sendOptions, isQuiz);
        }else{

            if(isEditAnnouncement){
                if(listener !=null){
                    listener.onAttachmentsSend(type, batchId, photos, docs, audios, prefilledAttachments, message, sendOptions, isQuiz, metaAnnouncementId);
                }
            }else{
                // Example: a new announcement with a non-null batch list calls onBatchesSend, and
                // batchId is ignored.
                if(batches != null){
                    forwardToBatches(type, batches, photos, docs, audios, message, sendOptions, isQuiz);
                }else{
                    forwardToBatch(type, batchId, photos, docs, audios, message, sendOptions, isQuiz);
                }
            }
        }
    }

    public final void uploadAudios(int type, ArrayList<BatchBaseModel> batches, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message,
                              JsonArray sendOptions) {
        // A path that does not exist or fails ActivityUtils.isValidFile is skipped silently; it
        // neither uploads nor sets uploadFailed.
        for (int i = 0; i < audios.size(); i++) {
            File file = new File(audios.get(i));
            if (file.exists()) {
                if (ActivityUtils.isValidFile(file)) {
                    uploadFile(file, type, batches, photos, docs, audios, message, sendOptions);
                }
            }
        }
    }

    /**
     * Same filtering as for audios; documents are not compressed.
     */
    public final void uploadDocs(int type, ArrayList<BatchBaseModel> batches, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message,
                            JsonArray sendOptions) {
        for (int i = 0; i < docs.size(); i++) {
            File file = new File(docs.get(i));
            if (file.exists()) {
                if (ActivityUtils.isValidFile(file)) {
                    uploadFile(file, type, batches, photos, docs, audios, message, sendOptions);
                }
            }
        }
    }

    /**
     * Uploads one file. It reports the start with a count of 1, requests one signed URL and uses
     * only the first returned entry. A null response or empty data means no upload, no
     * sendOptions entry, and a failed upload.
     */
    public final void uploadFile(File file, int type, ArrayList<BatchBaseModel> batches, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message,
                            JsonArray sendOptions) {

        if (listener != null) {
            listener.onFileUploadStarted(true, 1, type, batches, photos, docs, audios, message, sendOptions);
        }

        // The request parameters are built from the file's type as reported by FileUtils.
        JsonObject fileParams = CommonUtils.createUploadParams(FileUtils.getFileType(file), 1, false);
        UploadResponseModel response = uploadToServer(fileParams);

        if(response != null && response.getData() != null && response.getData().size() > 0) {
            S3Uploader uploader = new S3Uploader(file, response.getData().get(0).getUploadSignedUrl(),
                    response.getData().get(0).getKey(), FileUtils.getFileType(file), uploadApi);

            // Copied into a local so the anonymous listener below can capture it.
            JsonArray finalSendOptions = sendOptions;
            uploader.setUploadListener(new FileUploadListener() {
                @Override
                public void onProgress(long secs) {

                }

                @Override
                public void onUploaded(Attachment model) {
                    // Each successful upload appends one object with format, public_id, url and
                    // fileName. The forward callbacks receive this same array, so an entry exists
                    // only once onUploaded has run.
                    JsonObject formParams = new JsonObject();
                    formParams.addProperty("format", model.getFormat());
                    formParams.addProperty("public_id", model.getPublic_id());
                    formParams.addProperty("url", model.getUrl());
                    formParams.addProperty("fileName", model.getFileName());

                    finalSendOptions.add(formParams);
                }

                @Override
                public void onError(Exception error) {
                    // Sets the shared flag, and dispatchSend skips the forward if the flag is set
                    // when it checks.
                    uploadFailed = true;
                }
            });
            uploader.upload();
        } else {
            // Example: a 401 or an IOException in uploadToServer returns null, so this branch runs
            // and the announcement is not forwarded.
            uploadFailed = true;
        }
    }

    public final void uploadPhotos(int type, ArrayList<BatchBaseModel> batches, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message,
                              JsonArray sendOptions) {

        // The existence check uses the original path, but validation and upload use the file
        // returned by compressFile when a listener is set.
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            if (file.exists()) {
                if (listener != null) {
                    file = listener.compressFile(file);
                }

                if (ActivityUtils.isValidFile(file)) {
                    uploadFile(file, type, batches, photos, docs, audios, message, sendOptions);
                }
            }
        }
    }

    /**
     * Like the other two forward methods, it does nothing when no listener is set.
     */
    public final void forwardToOnlineCourse(int type, int courseId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message, JsonArray sendOptions, boolean isQuiz){
        if(listener != null){
            listener.onOnlineCourseSend(type, courseId, photos, docs, audios, message, sendOptions, isQuiz);
        }
    }

    public final void forwardToBatches(int type, ArrayList<BatchBaseModel> batches, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message, JsonArray sendOptions, boolean isQuiz){
        if(listener != null){
            listener.onBatchesSend(type, batches, photos, docs, audios, message, sendOptions, isQuiz);
        }
    }

    /**
     * The single-batch forward reports through onCourseSend, with batchId in the courseId
     * position.
     */
    public final void forwardToBatch(int type, int batchId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios, String message, JsonArray sendOptions, boolean isQuiz) {
        if(listener != null){
            listener.onCourseSend(type, batchId, photos, docs, audios, message, sendOptions, isQuiz);
        }
    }

    /**
     * Must be called before execute, because doInBackground reads this field at each callback
     * point.
     */
    public void setListener(SendAnnouncementListener listener) {
        this.listener = listener;
    }
}
