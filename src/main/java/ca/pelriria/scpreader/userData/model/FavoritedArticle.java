package ca.pelriria.scpreader.userData.model;

/**
 * A saved page: its title and its url, as kept in the user data files.
 */
public class FavoritedArticle {
	public final String title;
	public final String url;

	public FavoritedArticle(String title, String url) {
		this.title = title;
		this.url = url;
	}
}
