package mn.project.bidapp.Login_Fragment.Profile;

/**
 * The address form of Update_Address, started empty and posting a new address. Update_Address
 * tells the two screens apart by this class.
 */
public class Add_New_Address extends Update_Address {
}
