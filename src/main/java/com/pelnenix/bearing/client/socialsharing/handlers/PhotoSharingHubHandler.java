package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo is shared in three requests: a POST reserving the photo record, an upload of the image
 * bytes to the returned form, and a PUT to the finish target. After that, the server is polled
 * until the thumbnail is ready.
 */
public class PhotoSharingHubHandler {
	public static final String TAG = PhotoSharingHubHandler.class.getSimpleName();
	
	private CompassHubHandler handler = new CompassHubHandler();
	
	/**
	 * Both fields are kept per instance, not per call. finalizePhoto resets and uses them in its
	 * background work.
	 */
	private int attempts;
	private String thumbnailUrl;
	
	/**
	 * Add the given {@link CompassItem} and execute the given delegate method when complete.
	 * 
	 * @param compassItem
	 * @param delegate: the delegate method which is to be executed when the photo gets added.
	 * @param metricsContext
	 */
	public void add(final CompassItem compassItem, final HttpClientResultCallback delegate, final String metricsContext) {
		// A null item, no login or no network only logs and sets the status. The delegate is never
		// called in these cases.
		if (compassItem == null) {
			CCLogger.error(TAG, "add", "Could not add photo. compassItem is not defined.");
			return;
		}
		
		// Check for AuthenticationHelper
        if (AuthenticationHelper.isAuthenticated()) {
            // Create Compass URL builder
            CompassUriBuilder urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            
            // Reserve new spot for the photo
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
                CCLogger.warn(TAG, "add", "Could not add photo.  Device is not online! compassItem=" + compassItem);
            }
            else {
                reserveSpot(urlBuilder, compassItem, delegate, metricsContext);
            }
        } else {
        	compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            CCLogger.warn(TAG, "add", "Could not add photo.  User is not logged in! compassItem=" + compassItem);
        }
	}
	
	/**
	 * This method packages the photo information into a jsonobject for upload.
	 * @param object : the jsonobject to add the information to.
	 * @param compassItem : the item holding the photo information
	 * 
	 * @return true if the photo data was added
	 */
	private static boolean getPhotoData(JSONObject object, CompassItem compassItem) {
		// The same photo data is sent both when reserving and when finishing.
		JSONObject photoData = new JSONObject();
		try {
			photoData.put("caption", compassItem.getMessage());
            photoData.put("entity_type", EntityMetadata.modelClassNameForTableName(compassItem.getEntityTableName()));
            photoData.put("entity_oid", compassItem.getEntityRecordOid());
			// This replaces any existing "photo" key in the object.
			object.put("photo", photoData);
		} catch (JSONException e) {
			CCLogger.error(TAG, "getPhotoData", String.format("Exception occurred while creating photo data, message : %s", e.getMessage()), e);
			return false;
		}
		
		return true;
	}
	
	/**
     * Reserve a spot for the photo and upload the image
     * to the Image Server when complete.
     * @param uriBuilder: the URI builder to use to connect to the WebServer.
     * @param compassItem the compass item to upload to the server.
     * @param delegate: the delegate method which will be executed once the photo has added.
     * @param metricsContext
     */
    void reserveSpot(CompassUriBuilder uriBuilder, final CompassItem compassItem, final HttpClientResultCallback delegate, final String metricsContext) {
    	String targetURL = uriBuilder.toString();

        HttpClientResultCallback listener = new HttpClientResultCallback() {
			@Override public void didStartRequest() {
				if (delegate != null) {
					delegate.didStartRequest();
				}
			}

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // On success the raw reserve response goes to the image upload. On error the item
                // is marked failed and the delegate is told.
                uploadPhoto(result, compassItem, delegate, metricsContext);
            }

			@Override public void didFinishWithError(HubError error) {
				compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
				if (delegate != null) {
					delegate.didFinishWithError(error);
				}
			}
        };
        
        JSONObject photoData = new JSONObject();
        // If the photo data cannot be built, no request is sent and the delegate is never called.
        if (getPhotoData(photoData, compassItem)) {
            CompassHttpClient.getInstance().post(targetURL, photoData, listener);
        }
    }
    
    /**
     * This method will use the upload information in the result to upload the photo itself.
     */
    private void uploadPhoto(Object result, final CompassItem compassItem, final HttpClientResultCallback delegate, final String metricsContext) {
        // A null response ends the chain: the item is marked failed and the delegate is told.
        if (result == null) {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
            if (delegate != null) {
                delegate.didFinishWithError(new HubError(HubError.HubErrorCode.UNKNOWN, "no reserve response"));
            }
            return;
        }
        
        try {
            // The response must hold photo.oid, _upload_form and _finish_form.target. A missing
            // key throws, and the catch below marks the item failed and tells the delegate.
            JSONObject metadata = new JSONObject(result.toString());
            
            // Get the oid from the metadata
            JSONObject photo = metadata.getJSONObject("photo");
            final String oid = photo.getString("oid");
            
            // Get upload / finish forms from the metadata
            JSONObject uploadForm = metadata.getJSONObject("_upload_form");
            final JSONObject finishForm = metadata.getJSONObject("_finish_form");
            final String finishTarget = finishForm.getString("target");
            
            // Handler for image upload response
            HttpClientResultCallback callback = new HttpClientResultCallback() {
				@Override public void didStartRequest() {
					if (delegate != null) {
						delegate.didStartRequest();
					}
				}

				@Override public void didFinishWithError(HubError error) {
					compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
					if (delegate != null) {
						delegate.didFinishWithError(error);
					}
				}
	
	            @Override
	            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                    // Finishing runs only after the image upload reports success. The oid and
                    // finish target come from the reserve response.
                    finalizePhoto(finishTarget, oid, compassItem, delegate, metricsContext);
	            }
	        };
	        
	        if (compassItem != null) {
	            // upload image
	            ImageUploadHandler.upload(uploadForm, compassItem.getAttachmentPath(), callback);
	        }
        }
        catch (Exception e) {
        	CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", e.getMessage()), e);
        	compassItem.setAttachmentStatus(CompassItem.AttachmentStatus.UPLOADING_FAILED);
        	if (delegate != null) {
        		delegate.didFinishWithError(new HubError(HubError.HubErrorCode.UNKNOWN, e.getMessage()));
        	}
        }
    }
    
    /**
     * Log {@link AnalyticsEngine} events about the uploading of a CompassItem to SocialShare.
     * 
     * @param entityRecordOid
     * @param metricsContext
     */
    private static void logPhotoSocialShareMetrics(String entityRecordOid, String metricsContext) {
        TrackedParameterMap metricsMap = new TrackedParameterMap();
        metricsMap.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        metricsMap.put(TrackedParameterType.NETWORK, SocialNetwork.COMPASS.name());
        metricsMap.put(TrackedParameterType.ENTITY_RECORD_OID, entityRecordOid);
        metricsMap.put(TrackedParameterType.ENTITY_TABLE_NAME, TrackedParameterValue.SOCIAL_SHARE_PHOTO);
        metricsMap.put(TrackedParameterType.ACTION_CONTEXT, metricsContext);
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, metricsMap);
    }
	
    /**
     * This method links the photo to the CompassItem that was created by the user.
     */
    static CompassHttpResult linkPhotoWithCompassItem(String finishTarget, String oid, CompassItem compassItem, String metricsContext) {
        // The photo data is merged into the item's own syncable JSON, so the PUT also sends the
        // item's fields.
        JSONObject post = compassItem.getSyncable();
        if (post == null) {
            post = new JSONObject();
        }

        // Add photo link data to the server
        if (!getPhotoData(post, compassItem)) {
            // Null means no PUT was sent.
            return null;
        }

        // The share is counted before the PUT is sent, whatever its outcome.
        logPhotoSocialShareMetrics(oid, metricsContext);

        // This is a blocking request, so it is only called from doInBackground.
        return CompassHttpClient.getInstance().synchronousPut(finishTarget, post);
    }

    /**
     * Links the photo to the CompassItem in the background and waits for the thumbnail.
     * 
     * @param finishTarget
     * @param oid
     * @param compassItem
     * @param delegate
     * @param metricsContext
     */
    private void finalizePhoto(final String finishTarget, final String oid, final CompassItem compassItem, final HttpClientResultCallback delegate, final String metricsContext)
    {
        AsyncTask<Void, Void, CompassHttpResult> task = new AsyncTask<Void, Void, CompassHttpResult>() {
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The delegate sees didStartRequest once for each stage: reserve, image upload and
                // finish.
                if (delegate != null) {
					delegate.didStartRequest();
				}
            }
            
            @Override
            protected CompassHttpResult doInBackground(Void... params) {
                // link compass item and photo
                CompassHttpResult result = linkPhotoWithCompassItem(finishTarget, oid, compassItem, metricsContext);
                
                // Thumbnail polling happens here, so the delegate hears the result only after
                // polling ends. That can take up to 30 seconds.
                if (result.getError() == null) {
                    Object syncable = result.getResult().getObject();
                    if (syncable instanceof JSONObject) {
                        // obtain the image url
                        thumbnailUrl = parseThumbnailUrl((JSONObject)syncable);
                        
                        if (thumbnailUrl != null) {
                            // wait for the thumbnail image to be ready
                            attempts = 0;
                            waitForThumbnail();
                        }
                    }
                }
                
                return result;
            }
            
            @Override
            protected void onPostExecute(CompassHttpResult result) {
                super.onPostExecute(result);
                
                if (delegate != null) {
                    // An error from the finish PUT goes to didFinishWithError. Otherwise the
                    // parsed result object is passed on.
                    HubError error = result.getError();
                    
                    if (error != null) {
                        // there was an error finalizing the photo, notify the delegate
                        delegate.didFinishWithError(error);
                    }
                    else {
                        // finalize has completed, notify the delegate of success
                        delegate.didFinishRequest(result.getStatusCode(), result.getHeaders(), result.getResult().getObject());
                    }
                }
            }
        };
        
        // The thread pool keeps the up-to-30-second sleep from holding up tasks on the default
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private String parseThumbnailUrl(JSONObject jsonObject) {
        try {
            JSONObject jsonPhotoObject = jsonObject.getJSONObject("photo");
            String thumbnailUrl = jsonPhotoObject.getString("asset_thumb_url");
            return BucketUtil.parseThumbBucketFlag(thumbnailUrl);
        } 
        catch (JSONException e) {
            CCLogger.error(TAG, "parseThumbnailUrl", String.format("Exception occurred while parsing thumbnail url, message: %s", e.getMessage()), e);
            // A null url skips polling, and the result is still returned.
            return null;
        }
    }
    
    /**
     * Check if given contentType is jpeg
     * @param contentType 
     * @return true if contentType is jpeg
     */
    public static boolean isJPEG(String contentType) {
        if(contentType != null) {
            // This is an exact match. "image/jpeg; charset=binary" or a different case counts as
            // not ready.
            return contentType.equals("image/jpeg");
        } else {
            return false;
        }
    }
    
    /**
     * Return the http / https content type of the url
     * @param url
     */
    private static String getContentType(String url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        // HEAD returns headers only, so readiness is checked without downloading the image.
        urlConnection.setRequestMethod("HEAD");
        urlConnection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        urlConnection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        String deviceUdid = WebServiceClientHelper.getInstance().getDeviceUdid();
        // The Udid header is sent only when a device id is known.
        if(deviceUdid!=null){
        	urlConnection.setRequestProperty("Udid", deviceUdid);
        }
        urlConnection.connect();
        // This may be null when the server sends no content type, and isJPEG treats that as not
        // ready.
        return urlConnection.getContentType();
    }
    
    /**
     * Wait until the thumbnail has been generated by the server
     */
    private void waitForThumbnail() {
        String contentType = null;
        try {
            contentType = getContentType(thumbnailUrl);
        } catch (MalformedURLException e) {
            // Request failures leave contentType null, so they are retried like an image that is
            // not ready yet.
            CCLogger.error(TAG, "waitForThumbnail", "Malformed url: " + e.getMessage(), e);
        } catch (IOException e) {
            CCLogger.error(TAG, "waitForThumbnail", "IOException: %e" + e.getMessage(), e);
        }
        
        // If the image does not exist AND we haven't waited too long, wait for the image to generate
        if ((attempts++ < 6) && !isJPEG(contentType)) {
            try {
                // An interrupt ends the wait early, and finalizePhoto still returns its result.
                Thread.sleep(5000);
                waitForThumbnail();
            } catch (InterruptedException e) {}
        }
    }
    
    /**
     * Update a CompassItem.
     * @param compassItem the CompassItem to be updated.
     * @param delegate a delegate to handle the success / error responses
     */
    public void update(final CompassItem compassItem, HttpClientResultCallback delegate) {
        // When not logged in, a non-null item is only logged and a null item is ignored silently.
        // The delegate is not called in either case.
        if ((AuthenticationHelper.isAuthenticated()) && (compassItem != null)) {
            // Create Compass URL builder
            CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
            // The update URL is the photo upload URL followed by the item's oid.
            uriBuilder.appendEncodedPath(compassItem.getOid());
            
            // Update record on the server
            handler.doUpdate(uriBuilder.toString(), compassItem, delegate, false);
        }
        else {
            if(compassItem != null) {
                CCLogger.warn(TAG, "update", "could not update compass item.  user is not logged in! compassItem=" + compassItem);
            }
        }
    }
}
