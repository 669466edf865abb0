/*
 * Turns a routing response into a route summary: the total distance in metres and duration in
 * seconds with display texts, the decoded polyline plus an encoded copy, per-leg figures, and the
 * response JSON as a string. fromDevBase reads the provider id from a wrapper object and
 * dispatches to fromGoogle, fromMapbox or fromHere. Each of those returns null when the response
 * does not signal success. Before storing the JSON, the parsers strip bulky parts such as steps,
 * geometry, shape or maneuvers. Directions and Leg are Parcelable, and the order in which each one
 * writes its fields must match the order in which it reads them.
 */
package br.com.wellaren.cluberlibrary.prestador.location;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Directions implements Parcelable {
    private String distanceText;
    /**
     * In metres; getDistanceKM divides it by 1000.
     */
    private int distanceValue;
    private String durationText;
    /**
     * In seconds; getDurationMinute divides it by 60.
     */
    private int durationValue;
    private List<LatLng> polyline;
    private List<Leg> legs;
    private String polylineEncoded;
    /**
     * The response JSON as text, taken after the parser has removed its bulky parts.
     */
    private String jsonObject;
    /**
     * Provider id set by the parser: 1 for fromGoogle, 2 for fromMapbox and 3 for fromHere, the
     * same ids that fromDevBase dispatches on.
     */
    private int mapsApiId;

    public Directions(String distanceText, int distanceValue, String durationText, int durationValue, List<LatLng> polyline, List<Leg> legs, String polylineEncoded, JSONObject jsonObject, int mapsApiId) {
        this.distanceText = distanceText;
        this.distanceValue = distanceValue;
        this.durationText = durationText;
        this.durationValue = durationValue;
        this.polyline = polyline;
        this.legs = legs;
        this.polylineEncoded = polylineEncoded;
        // Serialised here, so the earlier removals by the parser are reflected in the string, and
        // later changes to the JSONObject are not.
        this.jsonObject = jsonObject.toString();
        this.mapsApiId = mapsApiId;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public int getDistanceValue() {
        return distanceValue;
    }

    public String getDurationText() {
        return durationText;
    }

    public int getDurationValue() {
        return durationValue;
    }

    public List<LatLng> getPolyline() {
        return polyline;
    }

    public List<Leg> getLegs() {
        return legs;
    }

    public String getPolylineEncoded() {
        return polylineEncoded;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public double getDistanceKM() {
        // For example, 12345 m gives 12.345 km.
        return distanceValue / 1000d;
    }

    public double getDurationMinute() {
        // For example, 90 s gives 1.5 minutes.
        return durationValue / 60d;
    }

    public static Directions fromGoogle(Context context, JSONObject rootObject) throws Exception {
        // Any status other than OK returns null, which DirectionsRequest reports through notFound.
        if (rootObject.getString("status").equals("OK")) {
            // Only the first route is used.
            JSONObject route = rootObject.getJSONArray("routes").getJSONObject(0);

            int distanceValue = 0;
            int durationValue = 0;
            List<Leg> legs = new ArrayList<>();
            JSONArray jsonArrayLegs = route.getJSONArray("legs");
            // The totals sum every leg, so legs of 1200 m and 800 m give 2000 m.
            for (int i = 0; i < jsonArrayLegs.length(); i++) {
                JSONObject row = jsonArrayLegs.getJSONObject(i);
                int valueDistance = row.getJSONObject("distance").getInt("value");
                int valueDuration = row.getJSONObject("duration").getInt("value");
                legs.add(new Leg(valueDistance, valueDuration));
                distanceValue += valueDistance;
                durationValue += valueDuration;

                // The leg objects belong to rootObject, so dropping the turn-by-turn steps here
                // also shrinks the JSON string that gets stored.
                row.remove("steps");
            }

            String distanceResponseText = AppUtil.getDistanceText(context.getResources(), distanceValue);
            String durationText = AppUtil.getDurationText(context.getResources(), durationValue);

            String polylineEncoded = route.getJSONObject("overview_polyline").getString("points");

            List<LatLng> polyline = PolyUtil.decode(polylineEncoded);
            // Removed after decoding, so the stored JSON no longer carries the points; they are
            // kept in polyline and polylineEncoded.
            route.remove("overview_polyline");

            return new Directions(distanceResponseText, distanceValue, durationText, durationValue, polyline, legs, polylineEncoded, rootObject, 1);
        } else {
            return null;
        }
    }

    public static Directions fromMapbox(Context context, JSONObject rootObject) throws Exception {
        // The code is upper-cased first, so "ok" and "Ok" pass as well.
        if (rootObject.getString("code").toUpperCase().equals("OK")) {
            JSONArray jarrayRoutes = rootObject.getJSONArray("routes");
            JSONObject objRoute = jarrayRoutes.getJSONObject(0);

            // The doubles are truncated to whole metres and seconds, so 1523.9 becomes 1523. Here
            // the totals come from the route itself, not from the legs.
            int distanceValue = (int) objRoute.getDouble("distance");
            int durationValue = (int) objRoute.getDouble("duration");
            String distanceResponseText = AppUtil.getDistanceText(context.getResources(), distanceValue);
            String durationText = AppUtil.getDurationText(context.getResources(), durationValue);

            List<LatLng> polyline = PolyUtil.decode(objRoute.getString("geometry"));
            // Built from the decoded points with PolyUtil.encode, as in fromHere.
            String polylineEncoded = PolyUtil.encode(polyline);
            objRoute.remove("geometry");

            List<Leg> legs = new ArrayList<>();
            JSONArray legsArray = objRoute.optJSONArray("legs");
            // A missing or empty legs array leaves an empty list rather than null.
            if (legsArray != null && legsArray.length() > 0) {
                for (int i = 0; i < legsArray.length(); i++) {
                    JSONObject objLeg = legsArray.getJSONObject(i);
                    int valueDistance = (int) objLeg.getDouble("distance");
                    int valueDuration = (int) objLeg.getDouble("duration");
                    legs.add(new Leg(valueDistance, valueDuration));
                }
            }

            return new Directions(distanceResponseText, distanceValue, durationText, durationValue, polyline, legs, polylineEncoded, rootObject, 2);
        } else {
            return null;
        }
    }

    public static Directions fromHere(Context context, JSONObject rootObject) throws Exception {
        // Success is judged only by the presence of a response key, not by a status field.
        if (rootObject.has("response")) {
            JSONArray jarrayRoutes = rootObject.getJSONObject("response").getJSONArray("route");
            JSONObject objRoute = jarrayRoutes.getJSONObject(0);

            JSONObject objRouteSummary = objRoute.getJSONObject("summary");
            int distanceValue = (int) objRouteSummary.getDouble("distance");
            int durationValue = (int) objRouteSummary.getDouble("travelTime");
            String distanceResponseText = AppUtil.getDistanceText(context.getResources(), distanceValue);
            String durationText = AppUtil.getDurationText(context.getResources(), durationValue);

            // The shape arrives as a JSON array, which AppUtil decodes into points; those points
            // are then encoded with PolyUtil for storage.
            List<LatLng> polylinePoints = AppUtil.decodePolyHere(objRoute.getJSONArray("shape"));
            String polylineEncoded = PolyUtil.encode(polylinePoints);
            objRoute.remove("shape");

            List<Leg> legs = new ArrayList<>();
            JSONArray legsArray = objRoute.optJSONArray("leg");
            if (legsArray != null && legsArray.length() > 0) {
                for (int i = 0; i < legsArray.length(); i++) {
                    JSONObject objLeg = legsArray.getJSONObject(i);
                    int valueDistance = (int) objLeg.getDouble("length");
                    int valueDuration = (int) objLeg.getDouble("travelTime");
                    legs.add(new Leg(valueDistance, valueDuration));

                    objLeg.remove("maneuver");
                }
            }

            return new Directions(distanceResponseText, distanceValue, durationText, durationValue, polylinePoints, legs, polylineEncoded, rootObject, 3);
        } else {
            return null;
        }
    }

    /**
     * Holds the distance in metres and the duration in seconds for one leg of the route.
     */
    public static class Leg implements Parcelable {
        private int distanceValue, durationValue;

        public Leg(int distanceValue, int durationValue) {
            this.distanceValue = distanceValue;
            this.durationValue = durationValue;
        }

        public double getDistanceKM() {
            return distanceValue / 1000d;
        }

        public double getDurationMinute() {
            return durationValue / 60d;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.distanceValue);
            dest.writeInt(this.durationValue);
        }

        /**
         * Reads in the same order that writeToParcel writes.
         */
        protected Leg(Parcel in) {
            this.distanceValue = in.readInt();
            this.durationValue = in.readInt();
        }

        public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>() {
            @Override
            public Leg createFromParcel(Parcel source) {
                return new Leg(source);
            }

            @Override
            public Leg[] newArray(int size) {
                return new Leg[size];
            }
        };
    }

    // 1 = fastest, 2 = shortest, anything else = balanced
    public static String getHereMode(int modoDirections) {
        // Values other than 1, 2 or 3 are first replaced by the default in ClUber.Defaults, and
        // that default then goes through the same mapping; 3 gives balanced.
        if (modoDirections != 1 && modoDirections != 2 && modoDirections != 3) {
            modoDirections = ClUber.Defaults.MODO_DIRECTIONS_ROTA;
        }

        String newModo;
        if (modoDirections == 1) {
            newModo = "fastest";
        } else if (modoDirections == 2) {
            newModo = "shortest";
        } else {
            newModo = "balanced";
        }

        // For example, 2 gives "shortest;car;traffic:disabled".
        String format = "{0};car;traffic:disabled";
        return MessageFormat.format(format, newModo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.distanceText);
        dest.writeInt(this.distanceValue);
        dest.writeString(this.durationText);
        dest.writeInt(this.durationValue);
        // The typed lists are read back with LatLng.CREATOR and Leg.CREATOR, in this same
        // position.
        dest.writeTypedList(this.polyline);
        dest.writeTypedList(this.legs);
        dest.writeString(this.polylineEncoded);
        dest.writeString(this.jsonObject);
        dest.writeInt(this.mapsApiId);
    }

    /**
     * Must read each field with the same type and in the same order as writeToParcel.
     */
    protected Directions(Parcel in) {
        this.distanceText = in.readString();
        this.distanceValue = in.readInt();
        this.durationText = in.readString();
        this.durationValue = in.readInt();
        this.polyline = in.createTypedArrayList(LatLng.CREATOR);
        this.legs = in.createTypedArrayList(Leg.CREATOR);
        this.polylineEncoded = in.readString();
        this.jsonObject = in.readString();
        this.mapsApiId = in.readInt();
    }

    public static final Parcelable.Creator<Directions> CREATOR = new Parcelable.Creator<Directions>() {
        @Override
        public Directions createFromParcel(Parcel source) {
            return new Directions(source);
        }

        @Override
        public Directions[] newArray(int size) {
            return new Directions[size];
        }
    };

    public static Directions fromDevBase(Context context, JSONObject rootObject) throws Exception {
        // Expects a "Directions" object that holds the provider id in "MapsApiID" and that
        // provider's response under "Objeto". A missing key throws, and an id other than 1, 2 or 3
        // returns null.
        int mapsApiEmUso = rootObject.getJSONObject("Directions").getInt("MapsApiID");
        JSONObject newRootObject = rootObject.getJSONObject("Directions").getJSONObject("Objeto");

        if (mapsApiEmUso == 1) {
            return fromGoogle(context, newRootObject);
        } else if (mapsApiEmUso == 2) {
            return fromMapbox(context, newRootObject);
        } else if (mapsApiEmUso == 3) {
            return fromHere(context, newRootObject);
        } else {
            return null;
        }
    }
}
