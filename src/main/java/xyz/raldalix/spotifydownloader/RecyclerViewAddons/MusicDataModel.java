/*
 * Holds one song row's title, description text and location as strings set once by the
 * constructor. The adapter reads the title and description through the getters.
 */
package xyz.raldalix.spotifydownloader.RecyclerViewAddons;

public class MusicDataModel {
    private String Title;
    private String TextDesc;
    private String Location;

    public MusicDataModel(String Title, String TextDesc, String Location){
        this.Title = Title;
        this.TextDesc = TextDesc;
        this.Location = Location;
    }

    public String getTitle() {
        return Title;
    }

    public String getTextDesc() {
        return TextDesc;
    }

    public String getLocation() {
        return Location;
    }
}
