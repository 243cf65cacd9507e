// Stand-in of the form platform: the addresses of stored pictures, under /images/ of this server.
package kd.bos.url;

public class UrlService {

	public static String getImageFullUrl(String url) {
		return url.startsWith("http") || url.startsWith("/") ? url : "/images/" + url;
	}
}
