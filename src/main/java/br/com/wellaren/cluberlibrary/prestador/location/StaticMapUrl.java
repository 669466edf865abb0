/*
 * Builds image URLs for static map services, either for a request (an origin plus each destination
 * in its list) or for a partner's single coordinate. Each public getStaticMap overload loads the
 * app SharedPreferences and passes them to getStaticMapInner. That method picks a provider number:
 * 1 calls the Google builder, 2 the Mapbox builder, 3 the Here builder, and any other value
 * returns null. It also reads that provider's stored credentials. Each builder passes those
 * credentials through CryptoSecurity.decrypt before putting them in the URL, so the preferences
 * are expected to hold them in the form decrypt accepts.
 */
package br.com.wellaren.cluberlibrary.prestador.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Parceiro;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StaticMapUrl {
	private static final String TAG = "StaticMapUrl";
	
	/**
	 * The provider number comes from the STATIC_MAPS_MAPS_API preference, or
	 * ClUber.Defaults.STATIC_MAPS_MAPS_API when that preference is unset.
	 */
	public static String getStaticMap(Context context, SolicitacaoPrestador objSolicitacaoPrestador, int width, int height){
		SharedPreferences mPrefs = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
		int mapsApi = mPrefs.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
		return getStaticMapInner(context, mPrefs, objSolicitacaoPrestador, width, height, mapsApi);
	}

	/**
	 * Takes the provider number from the caller; a value of zero or less still falls back to the
	 * preference inside getStaticMapInner.
	 */
	public static String getStaticMap(Context context, SolicitacaoPrestador objSolicitacaoPrestador, int width, int height, int mapsApi){
		SharedPreferences mPrefs = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
		return getStaticMapInner(context, mPrefs, objSolicitacaoPrestador, width, height, mapsApi);
	}

	public static String getStaticMap(Context context, Parceiro objParceiro, int width, int height){
		SharedPreferences mPrefs = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
		int mapsApi = mPrefs.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
		return getStaticMapInner(context, mPrefs, objParceiro, width, height, mapsApi);
	}

	public static String getStaticMap(Context context, Parceiro objParceiro, int width, int height, int mapsApi){
		SharedPreferences mPrefs = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
		return getStaticMapInner(context, mPrefs, objParceiro, width, height, mapsApi);
	}

	/**
	 * Credentials are read fresh on every call, so a changed preference takes effect on the next
	 * URL. An unset key reaches the builder as an empty string. Callers must handle the null
	 * returned when the provider number is not 1, 2 or 3, for example 4.
	 */
	private static String getStaticMapInner(Context context, SharedPreferences mPrefs, SolicitacaoPrestador objSolicitacaoPrestador, int width, int height, int mapsApi) {
		// Re-reads the preference when the caller passed no usable provider number, e.g. 0 from
		// the explicit overload.
		if (mapsApi <= 0)
			mapsApi = mPrefs.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);

		if (mapsApi == 1)
			return getStaticMapGoogle(context, objSolicitacaoPrestador, width, height, mPrefs.getString("GOOGLE_WEBSERVICES_API_KEY", ""));
		else if(mapsApi == 2)
			return getStaticMapMapbox(context, objSolicitacaoPrestador, width, height, mPrefs.getString("MAPBOX_WEBSERVICES_API_KEY", ""));
		else if(mapsApi == 3)
			return getStaticMapHere(context, objSolicitacaoPrestador, width, height, mPrefs.getString("HERE_WEBSERVICES_API_KEY", ""),
					mPrefs.getString("HERE_APP_ID", ""), mPrefs.getString("HERE_APP_CODE", ""));
		return null;
	}

	/**
	 * Same dispatch as the request version, but every builder receives one partner coordinate
	 * instead of an origin and destinations.
	 */
	private static String getStaticMapInner(Context context, SharedPreferences mPrefs, Parceiro objParceiro, int width, int height, int mapsApi) {
		if (mapsApi <= 0)
			mapsApi = mPrefs.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);

		if (mapsApi == 1)
			return getStaticMapGoogle(context, objParceiro, width, height, mPrefs.getString("GOOGLE_WEBSERVICES_API_KEY", ""));
		else if(mapsApi == 2)
			return getStaticMapMapbox(context, objParceiro, width, height, mPrefs.getString("MAPBOX_WEBSERVICES_API_KEY", ""));
		else if(mapsApi == 3)
			return getStaticMapHere(context, objParceiro, width, height, mPrefs.getString("HERE_WEBSERVICES_API_KEY", ""),
					mPrefs.getString("HERE_APP_ID", ""), mPrefs.getString("HERE_APP_CODE", ""));
		return null;
	}

	//Google Maps
	public static String getStaticMapGoogle(Context context, SolicitacaoPrestador objSolicitacaoPrestador, int width, int height, String key){
		// The origin coordinates live on the inner request object, while the destinations come
		// from the outer object's list.
		Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();
	    
		// Base URL of the marker images; PinOrigem.png and PinDestino.png are appended to it to
		// form each marker's icon URL.
		String imgSource = context.getString(R.string.sa_blob_url_images);
		StringBuilder url = new StringBuilder(context.getString(R.string.google_api_static_maps_url));
		url.append("?markers=icon:");
		url.append(imgSource).append("PinOrigem.png");
		// %7C is the URL-encoded | that separates the marker icon from its location, written
		// latitude first and then longitude.
		url.append("%7C").append(objSolicitacao.getOrigemLat()).append(",").append(objSolicitacao.getOrigemLon());
		// Each destination gets its own markers parameter, so a request with two destinations
		// yields three pins in total.
		for (Destino objDestino : objSolicitacaoPrestador.getLstDestino()) {
			url.append("&markers=icon:");
			url.append(imgSource).append("PinDestino.png");
			url.append("%7C").append(objDestino.getLat()).append(",").append(objDestino.getLon());
		}
		// Hides points of interest so that only the request's own pins stand out.
		url.append("&style=feature:poi%7Cvisibility:off");
		// For example, width 600 and height 300 give &size=600x300.
		url.append("&size=").append(width).append("x").append(height);
		url.append("&key=").append(CryptoSecurity.decrypt(key));
	    
		return url.toString();
	}

	//Google Maps
	public static String getStaticMapGoogle(Context context, Parceiro objParceiro, int width, int height, String key){
		// Uses a plain default marker with no custom icon, placed at the partner's
		// latitude,longitude.
		String url = context.getString(R.string.google_api_static_maps_url);
		url += "?markers=" + objParceiro.getLatitude() + "," + objParceiro.getLongitude();
		url += "&style=feature:poi%7Cvisibility:off";
		url += "&size=" + width + "x" + height;
		url += "&key=" + CryptoSecurity.decrypt(key);

		return url;
	}

	public static String getStaticMapMapbox(Context context, SolicitacaoPrestador objSolicitacaoPrestador, int width, int height, String mapboxKey) {
		Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();

		String imgSource = context.getString(R.string.sa_blob_url_images);
		try {
			// The image base URL is embedded in the URL path as part of a url- overlay, so it is
			// percent-encoded. If UTF-8 were unavailable, the raw string would be used instead.
			imgSource = URLEncoder.encode(imgSource, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		StringBuilder builder = new StringBuilder();
		builder.append(context.getString(R.string.mapbox_api_static_maps_url));
		builder.append("url-").append(imgSource).append("PinOrigem.png");
		// Mapbox overlays take longitude before latitude, the reverse of the Google builder.
		builder.append("(").append(objSolicitacao.getOrigemLon()).append(",").append(objSolicitacao.getOrigemLat()).append(")");
		for (Destino objDestino : objSolicitacaoPrestador.getLstDestino()) {
			// Overlays are comma-separated in a single path segment, one per destination after the
			// origin.
			builder.append(",url-").append(imgSource).append("PinDestino.png");
			builder.append("(").append(objDestino.getLon()).append(",").append(objDestino.getLat()).append(")");
		}
		// auto lets the service fit the view around all overlays, so no centre or zoom is computed
		// here.
		builder.append("/auto/").append(width).append("x").append(height);
		builder.append("?access_token=").append(CryptoSecurity.decrypt(mapboxKey));

		return builder.toString();
	}

	public static String getStaticMapMapbox(Context context, Parceiro objParceiro, int width, int height, String mapboxKey) {
		String url = context.getString(R.string.mapbox_api_static_maps_url);
		// pin-s is a built-in Mapbox marker, so the partner view needs no image base URL.
		url += "pin-s(" + objParceiro.getLongitude() + "," + objParceiro.getLatitude() + ")";
		url += "/auto/" + width + "x" + height;
		url += "?access_token=" + CryptoSecurity.decrypt(mapboxKey);
		return url;
	}

	//Here Maps
	public static String getStaticMapHere(Context context, SolicitacaoPrestador objSolicitacaoPrestador, int width, int height, String key, String appId, String appCode){
		Solicitacao objSolicitacao = objSolicitacaoPrestador.getObjSolicitacao();

		// An empty API key selects the app_id/app_code URL resource and authentication further
		// down; a non-empty key selects the apikey form. The same test is repeated below, so the
		// two choices always match.
		StringBuilder url = new StringBuilder(context.getString(TextUtils.isEmpty(key) ? R.string.here_api_static_maps_url_code : R.string.here_api_static_maps_url));
		// All points form one flat list joined by %2C (an encoded comma). For example, origin
		// -23.5,-46.6 and one destination -23.6,-46.7 give poi=-23.5%2C-46.6%2C-23.6%2C-46.7.
		url.append("?poi=").append(objSolicitacao.getOrigemLat()).append("%2C").append(objSolicitacao.getOrigemLon());
		for(Destino objDestino : objSolicitacaoPrestador.getLstDestino())
			url.append("%2C").append(objDestino.getLat()).append("%2C").append(objDestino.getLon());
		// These are fixed marker styling values, the same for every request.
		url.append("&poitxs=20");

		url.append("&poitxc=white");
		url.append("&poifc=black");
		
		url.append("&w=").append(width);
		url.append("&h=").append(height);

		url.append("&ml=por");
	    
		// Only one of the two authentication forms is ever sent: the decrypted appId and appCode
		// when the key is empty, otherwise the decrypted key.
		if(TextUtils.isEmpty(key))
			url.append("&app_id=").append(CryptoSecurity.decrypt(appId)).append("&app_code=").append(CryptoSecurity.decrypt(appCode));
		else
			url.append("&apikey=").append(CryptoSecurity.decrypt(key));
	    
		return url.toString();
	}

	//Here Maps
	public static String getStaticMapHere(Context context, Parceiro objParceiro, int width, int height, String key, String appId, String appCode){
		// Single-point version of the Here builder, with the same rule for choosing the URL
		// resource and authentication.
		String url = context.getString(TextUtils.isEmpty(key) ? R.string.here_api_static_maps_url_code : R.string.here_api_static_maps_url);
		url += "?poi=" + objParceiro.getLatitude() + "%2C" + objParceiro.getLongitude();
		url += "&poitxs=20&poitxc=white&poifc=black";
		url += "&w=" + width + "&h=" + height + "&ml=por";
		if (TextUtils.isEmpty(key))
			url += "&app_id=" + CryptoSecurity.decrypt(appId) + "&app_code=" + CryptoSecurity.decrypt(appCode);
		else
			url += "&apikey=" + CryptoSecurity.decrypt(key);

		return url;
	}

}// public class StaticMapUrl {
