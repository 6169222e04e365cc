package ca.pelriria.scpreader.userData.model;

/**
 * A saved page: its title and its url, as kept in the user data files.
 */
public class DownloadedArticle {
	public final String title;
	public final String url;

	public DownloadedArticle(String title, String url) {
		this.title = title;
		this.url = url;
	}
}
