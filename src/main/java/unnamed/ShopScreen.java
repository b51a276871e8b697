package unnamed;

import java.util.Vector;

public final class ShopScreen extends BaseScreen {
    public static boolean customStock;
    public Vector items = new Vector();
}
