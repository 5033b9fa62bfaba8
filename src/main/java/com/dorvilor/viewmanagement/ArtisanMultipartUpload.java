/*
 * Builds a multipart POST carrying a JPEG file plus text fields and sends it once. reflectorUpload
 * targets reflectorUrl + "/api/reflector" with deviceId, data wrapping the hierarchy JSON as
 * {"views": ...}, screenName and a "File" part. s3Upload targets the given URL with key, a
 * public-read acl, Content-Type and a "file" part. runTransfer executes the request, treats any
 * 2xx status as success and deletes the image file whatever the outcome.
 */
package com.dorvilor.viewmanagement;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.utils.ArtisanDebug;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ArtisanMultipartUpload {

	private MultipartEntity entity = null;
	private final File image;
	private String url = null;
	private HttpClient client;
	private String data;

	public ArtisanMultipartUpload(File image, String url) {
		this.image = image;
		this.url = url;
		entity = new MultipartEntity();
		client = new DefaultHttpClient();
	}

	/**
	 * prepares an upload of the image to Reflector
	 * 
	 * @param image
	 * @param serializedHierarchy
	 * @param activityName
	 */
	public static ArtisanMultipartUpload reflectorUpload(File image,
			String reflectorUrl, String serializedHierarchy, String deviceId,
			String activityName) {
		ArtisanMultipartUpload upload = new ArtisanMultipartUpload(image,
				reflectorUrl + "/api/reflector");
		try {
			upload.entity.addPart("deviceId", new StringBody(deviceId));
			// Example: a serialized hierarchy "[...]" becomes {"views":[...]}; it is kept so
			// getData returns the exact text sent.
			upload.data = "{\"views\":" + serializedHierarchy + "}";

			upload.entity.addPart("data", new StringBody(upload.data));
			upload.entity
					.addPart("screenName", new StringBody(activityName));
		} catch (UnsupportedEncodingException e) {
			// The StringBody constructor declares UnsupportedEncodingException; it is rethrown
			// here as an unchecked ArtisanException.
			throw new ArtisanException("bad encoding for multipart upload", e);
		}
		FileBody fileBody = new FileBody(image, "image/jpg");
		upload.entity.addPart("File", fileBody);
		return upload;
	}


	/**
	 * prepares an upload of the image to Amazon s3
	 * 
	 * @param image
	 * @param awsURL
	 */
	public static ArtisanMultipartUpload s3Upload(File image, String awsURL,
			String key) {

		ArtisanMultipartUpload upload = new ArtisanMultipartUpload(image,
				awsURL);

		try {
			upload.entity.addPart("key", new StringBody(key));
			upload.entity.addPart("acl", new StringBody("public-read"));
			upload.entity.addPart("Content-Type", new StringBody("image/jpg"));
		} catch (UnsupportedEncodingException e) {
			throw new ArtisanException("bad encoding for multipart upload", e);
		}

		// The file part is added after the text fields; S3 form POSTs require the file to be the
		// last field.
		FileBody fileBody = new FileBody(image, "image/jpg");
		upload.entity.addPart("file", fileBody);
		return upload;
	}

	public boolean runTransfer() {
		HttpPost req = new HttpPost(url);
		req.setEntity(entity);
		boolean success = false;

		try {
			HttpResponse response = getClient().execute(req);
			Integer statusCode = response.getStatusLine().getStatusCode();
			// The status is matched by its leading digit: 200 and 204 count as success, while 301
			// and 404 do not.
			if (statusCode.toString().startsWith("2")) {
				success = true;
			} else {
				ArtisanDebug.e("problem with upload. response:"
						+ statusCode);
			}
		} catch (Exception e) {
			ArtisanDebug.e("problem with upload:"
					+ e.getMessage());
			// The finally block still runs before this return, so the image is deleted on failure
			// too.
			return false;
		} finally {
			// Deleting the image on every path makes each upload object single-use.
			image.delete();
		}
		return success;
	}

	public HttpClient getClient() {
		return client;
	}

	/**
	 * Lets a caller put another HttpClient in place of the default before runTransfer.
	 */
	public void setClient(HttpClient client) {
		this.client = client;
	}

	public File getImage() {
		return image;
	}

	public String getData() {
		return data;
	}

}
