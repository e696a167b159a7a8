package unique.packagename.features.recomend;

/**
 * Callbacks for RecomendationProvider. They are invoked from the worker thread that made the
 * request, not from the UI thread.
 */
public interface IRecomendationProvider {
	/**
	 * when setting the recomender returned an error response
	 * 
	 * @param String
	 *            user - this is the response code returned by the server
	 */
	public void onRecomenderSetResponse(String user);

	/**
	 * when already other recomender is set
	 * 
	 * @param String
	 *            newRecomender - this is username or phone number that was
	 *            to be set as recomender
	 */
	public void onRecomenderAlreadySet(String newRecomender);

	/**
	 * when is got who recommends user
	 * 
	 * @param String
	 *            type - this is type of recomender's name type [recomender can
	 *            be set as user name or phone number]
	 * @param String
	 *            recommender - this is recomender's name
	 */
	public void onWhoRecomendsResponse(String type, String recommender);
}
