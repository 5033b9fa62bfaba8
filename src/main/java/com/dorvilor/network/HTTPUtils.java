/*
 * Adds the Artisan-SDK-OS-Version header, made of the fixed SDK string, the OS name and the
 * Android version joined by semicolons, to an Apache HttpRequest or a WSRequest. It returns the
 * same request so calls can chain.
 */
package com.dorvilor.network;

import com.dorvilor.utils.SystemInfo;
import com.dorvilor.webservice.WSRequest;

import org.apache.http.HttpRequest;

public class HTTPUtils {

	public static HttpRequest addArtisanHeaders(HttpRequest request, SystemInfo systemInfo) {
		String artisanHeadersVal = String.format("%s;%s;%s", "2.0.10.1",
				systemInfo.getOsName(), systemInfo.getAndroidOSVersion());

		request.addHeader("Artisan-SDK-OS-Version", artisanHeadersVal);

		return request;
	}

	public static WSRequest addArtisanHeaders(WSRequest request, SystemInfo systemInfo) {
		String artisanHeadersVal = String.format("%s;%s;%s", "2.0.10.1",
				systemInfo.getOsName(), systemInfo.getAndroidOSVersion());

		request.addHeader("Artisan-SDK-OS-Version", artisanHeadersVal);

		return request;
	}
}
