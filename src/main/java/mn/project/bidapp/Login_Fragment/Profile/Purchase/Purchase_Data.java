/*
 * Holds one row of the purchase list as the server's text, plus the flag that marks a group's
 * first row. It is filled once in the constructor and only read afterwards through getters.
 */
package mn.project.bidapp.Login_Fragment.Profile.Purchase;

/**
 * One purchase row as Purchase_Fragment builds it. firts_title marks the first row of a group,
 * which shows title_date as its header. Only the fields something reads are kept.
 */
public class Purchase_Data {
    private boolean firts_title;
    /**
     * Every value stays a string; amount and tickets_count are not parsed into numbers here.
     */
    private String title_date, title, id, amount, paid_date, invoice_id, created_at, image, address, tickets_count, tickets;

    /**
     * Also takes user_id, shipping_address_id, product_id, payment_type, expired_at and is_expire,
     * but keeps none of them. Callers must still pass all eighteen values in this exact order, and
     * two neighbouring String arguments swapped by mistake still compile.
     */
    public Purchase_Data(boolean firts_title, String title_date, String title, String id, String user_id,
                         String shipping_address_id, String amount, String product_id, String paid_date,
                         String payment_type, String invoice_id, String created_at, String expired_at,
                         String is_expire, String image, String address, String tickets_count, String tickets) {
        this.firts_title = firts_title;
        this.title_date = title_date;
        this.title = title;
        this.id = id;
        this.amount = amount;
        this.paid_date = paid_date;
        this.invoice_id = invoice_id;
        this.created_at = created_at;
        this.image = image;
        this.address = address;
        this.tickets_count = tickets_count;
        this.tickets = tickets;
    }

    public boolean isFirts_title() {
        return firts_title;
    }

    public String getTitle_date() {
        return title_date;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getPaid_date() {
        return paid_date;
    }

    public String getInvoice_id() {
        return invoice_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getImage() {
        return image;
    }

    public String getAddress() {
        return address;
    }

    public String getTickets_count() {
        return tickets_count;
    }

    public String getTickets() {
        return tickets;
    }
}
