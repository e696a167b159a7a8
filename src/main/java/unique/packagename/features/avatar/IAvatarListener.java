/*
 * Callbacks that report a downloaded avatar image or thumbnail path, or the own-profile avatar.
 */
package unique.packagename.features.avatar;

public interface IAvatarListener {
	public void onNewAvatarDownloaded(String imagePath);
	public void onNewAvatarThumbnailDownloaded(String imagePath);
	public void onMyProfileAvatarDownloaded();
}
