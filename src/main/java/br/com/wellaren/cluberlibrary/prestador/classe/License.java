/*
 * Name, link and text for one third-party library license. createList assembles the fixed set of
 * entries from string resources.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;

import java.util.ArrayList;
import java.util.List;

public class License {

    private String Link;
    private String Name;
    private String Text;

    /**
     * Stores the three strings as given, with no checks.
     */
    public License(String link, String name, String text) {
        Link = link;
        Name = name;
        Text = text;
    }

    public String getLink() {
        return Link;
    }

    public String getName() {
        return Name;
    }

    public String getText() {
        return Text;
    }

    /**
     * Includes the full Text verbatim along with the link and name.
     */
    @Override
    public String toString() {
        return "License{" +
                "Link='" + Link + '\'' +
                ", Name='" + Name + '\'' +
                ", Text='" + Text + '\'' +
                '}';
    }

    /**
     * Builds a new list of nine entries on each call, kept in the order they are added. Each entry
     * reads the _link, _name and _text string resources that share one prefix. Adding a library
     * therefore means adding its three resources and one more add call here. If any lookup throws
     * Resources.NotFoundException, the exception propagates and no list is returned.
     */
    public static List<License> createList(final Resources res) {
        final List<License> licences = new ArrayList<>();
        licences.add(new License(
                res.getString(R.string.license_android_image_cropper_link),
                res.getString(R.string.license_android_image_cropper_name),
                res.getString(R.string.license_android_image_cropper_text)));
        licences.add(new License(
                res.getString(R.string.license_android_support_library_link),
                res.getString(R.string.license_android_support_library_name),
                res.getString(R.string.license_android_support_library_text)));
        licences.add(new License(
                res.getString(R.string.license_circle_image_view_link),
                res.getString(R.string.license_circle_image_view_name),
                res.getString(R.string.license_circle_image_view_text)));
        licences.add(new License(
                res.getString(R.string.license_error_view_link),
                res.getString(R.string.license_error_view_name),
                res.getString(R.string.license_error_view_text)));
        licences.add(new License(
                res.getString(R.string.license_expandable_layout_link),
                res.getString(R.string.license_expandable_layout_name),
                res.getString(R.string.license_expandable_layout_text)));
        licences.add(new License(
                res.getString(R.string.license_glide_link),
                res.getString(R.string.license_glide_name),
                res.getString(R.string.license_glide_text)));
        licences.add(new License(
                res.getString(R.string.license_gson_link),
                res.getString(R.string.license_gson_name),
                res.getString(R.string.license_gson_text)));
        licences.add(new License(
                res.getString(R.string.license_mp_android_chart_link),
                res.getString(R.string.license_mp_android_chart_name),
                res.getString(R.string.license_mp_android_chart_text)));
        licences.add(new License(
                res.getString(R.string.license_zxing_android_embedded_link),
                res.getString(R.string.license_zxing_android_embedded_name),
                res.getString(R.string.license_zxing_android_embedded_text)));
        return licences;
    }
}
