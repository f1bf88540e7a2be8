/*
 * Holds one winner entry as three strings set at construction and read through getters; none of
 * them is parsed or checked.
 */
package mn.project.bidapp.MyBids;

/**
 * One winner row: the winner's name, the win date (created_at) and the product image name.
 */
public class WinnerData {
    private String name;
    private String date;
    private String image;

    public WinnerData(String name, String date, String image) {
        this.name = name;
        this.date = date;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }
}
