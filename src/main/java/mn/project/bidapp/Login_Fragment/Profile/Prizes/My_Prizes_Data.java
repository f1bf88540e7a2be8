/*
 * Holds one prize entry as plain strings: record, lottery, user and product ids, a draw date, an
 * image name and a title, plus a boolean selection flag. The fragment builds entries with the
 * seven-argument constructor, and the adapter reads only the title, date and image. It implements
 * Serializable, so instances can pass through Java serialization.
 */
package mn.project.bidapp.Login_Fragment.Profile.Prizes;

import java.io.Serializable;

public class My_Prizes_Data implements Serializable {
    /**
     * Java serialization reads a stored instance back only when this number matches the class that
     * reads it, so it must stay fixed while the fields stay compatible.
     */
    private static final long serialVersionUID = 1;

    private  String id;
    private  String lottery_id;
    private  String user_id;
    private  String product_id;
    private  String lottery_date;
    private  String image;
    private  String title;
    /**
     * This stays false when an entry is built with the empty or the seven-argument constructor;
     * only the eight-argument constructor or setSelected changes it.
     */
    private boolean isSelected;

    /**
     * Leaves every string null; the setters must fill them before an adapter reads the title, date
     * or image.
     */
    public My_Prizes_Data() {
    }

    public My_Prizes_Data(String id, String lottery_id, String user_id, String product_id, String lottery_date, String image, String title) {
        this.id = id;
        this.lottery_id = lottery_id;
        this.user_id = user_id;
        this.product_id = product_id;
        this.lottery_date = lottery_date;
        this.image = image;
        this.title = title;
    }

    /**
     * Same as the seven-argument form, but it also sets the selection flag in one step.
     */
    public My_Prizes_Data(String id, String lottery_id, String user_id, String product_id, String lottery_date, String image, String title, boolean isSelected) {
        this.id = id;
        this.lottery_id = lottery_id;
        this.user_id = user_id;
        this.product_id = product_id;
        this.lottery_date = lottery_date;
        this.image = image;
        this.title = title;
        this.isSelected = isSelected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId(){
        return id;
    }

    public void setLottery_id(String lottery_id) {
        this.lottery_id = lottery_id;
    }

    public String getLottery_id(){
        return lottery_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id(){
        return user_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_id(){
        return product_id;
    }

    public void setLottery_date(String lottery_date) {
        this.lottery_date = lottery_date;
    }

    public String getLottery_date(){
        return lottery_date;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage(){
        return image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    /**
     * The flag is only stored here; nothing in this type reads it except isSelected.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
