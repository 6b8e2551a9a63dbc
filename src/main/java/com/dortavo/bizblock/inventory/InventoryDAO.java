/*
 * Reads and writes product rows of inventory_records through JDBC, each public method opening and
 * closing its own DBConfiguration connection. Each product's ProductUnit chain is written as
 * XStream XML and read back through the shared READER. READER allows XStream's default safe types
 * plus classes under com.dortavo.bizblock. insertProduct and updateProduct bind the same sixteen
 * values through setProductValues, while updateProductQuantity writes only the chain and its three
 * totals. adjustProductQuantity reads a product, changes its quantity in memory and then stores
 * it, with the read and the write each on their own connection.
 */
package com.dortavo.bizblock.inventory;

import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.TableConstants;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Products of inventory_records. The unit chain is kept in the unitStructure column as XStream XML
 * of the top ProductUnit, together with the grand totals computed over that chain.
 */
public class InventoryDAO
{

    /**
     * Reads XML of this application's classes only, with the permissions AppDAO gives its readers.
     * Built once: a configured XStream may be shared between threads.
     */
    private static final XStream READER = createXStream();

    /**
     * setupDefaultSecurity starts from XStream's deny-by-default permissions. The "**" wildcard
     * then allows this application's classes in every subpackage, so a ProductUnit chain and its
     * nested units can be read.
     */
    private static XStream createXStream()
    {
        XStream xStream = new XStream();
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
        return xStream;
    }

    /**
     * Maps the current row of rs to a ProductRecord; the caller must have advanced rs to a row.
     */
    public static ProductRecord getProduct(ResultSet rs) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        ProductRecord product = new ProductRecord();
        product.setBusinessid(rs.getInt("businessId"));
        product.setProductid(rs.getInt("productId"));
        product.setDescription(rs.getString("description"));
        product.setCategory(rs.getString("category"));
        product.setType(rs.getString("type"));
        // The cast expects the stored root element to be a ProductUnit. XML whose root is another
        // allowed class throws ClassCastException.
        product.setUnitStructure((ProductUnit) READER.fromXML(rs.getString("unitStructure")));
        product.setQuantityType(rs.getString("quantityType"));
        product.setTotalExpectedProfit(rs.getDouble("totalExpectedProfit"));
        product.setTotalCostPrice(rs.getDouble("totalCostPrice"));
        product.setTotalSalesPrice(rs.getDouble("totalSalesPrice"));
        product.setDateTimeCreated(rs.getTimestamp("dateTimeCreated"));
        product.setDateTimeEdited(rs.getTimestamp("dateTimeEdited"));
        product.setBarcode(rs.getString("barcode"));
        // getDate gives java.sql.Date values. This is the same type setProductValues binds back
        // with setDate.
        product.setManufacturedDate(rs.getDate("manufacturedDate"));
        product.setExpiryDate(rs.getDate("expiryDate"));
        product.setNotificationEnabled(rs.getBoolean("notificationEnabled"));
        return product;
    }

    /**
     * Products come in ascending productId order. When the business has none, the result is an
     * empty list.
     */
    public static List<ProductRecord> getAllProducts(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.INVENTORY_RECORDS
                    + " WHERE " + "businessId" + " = ? ORDER BY " + "productId";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            ResultSet rs = pst.executeQuery();
            List<ProductRecord> products = new ArrayList<>();
            while (rs.next())
            {
                products.add(getProduct(rs));
            }
            return products;
        }
    }

    /**
     * Throws IllegalArgumentException when the business holds no product with this id.
     */
    public static ProductRecord getProduct(int businessId, int productId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        // Delegates to getProductOrNull and turns null into the exception, so a caller never gets
        // a null product.
        ProductRecord product = getProductOrNull(businessId, productId);
        if (product == null)
        {
            throw new IllegalArgumentException("The product with ID: " + productId + " does not exist.");
        }
        return product;
    }

    /**
     * Both ids must match, so a product id that belongs to another business gives null.
     */
    public static ProductRecord getProductOrNull(int businessId, int productId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.INVENTORY_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "productId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, productId);
            ResultSet rs = pst.executeQuery();
            if (rs.next())
            {
                return getProduct(rs);
            }
            return null;
        }
    }

    /**
     * productId alone is the key, so a product already stored makes this throw
     * SQLIntegrityConstraintViolationException; callers then update it instead.
     */
    public static boolean insertProduct(ProductRecord product) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            // businessId and productId are listed last. This keeps placeholders 15 and 16 matching
            // setProductValues, the same positions updateProduct uses for its WHERE pair.
            String sql = "INSERT INTO " + TableConstants.INVENTORY_RECORDS
                    + " (" + "description" + ", " + "category" + ", " + "type" + ", " + "unitStructure"
                    + ", " + "quantityType" + ", " + "totalExpectedProfit" + ", " + "totalCostPrice"
                    + ", " + "totalSalesPrice" + ", " + "dateTimeCreated" + ", " + "dateTimeEdited"
                    + ", " + "barcode" + ", " + "manufacturedDate" + ", " + "expiryDate"
                    + ", " + "notificationEnabled" + ", " + "businessId" + ", " + "productId" + ")"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            setProductValues(pst, product);
            // True only when exactly one row was written.
            int update = pst.executeUpdate();
            return (update == 1);
        }
    }

    /**
     * Rewrites every column of the business's product with this id.
     */
    public static boolean updateProduct(ProductRecord product) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            // Also rewrites dateTimeCreated, so the product passed in must carry its original
            // creation time as it was read.
            String sql = "UPDATE " + TableConstants.INVENTORY_RECORDS
                    + " SET " + "description" + " = ?, " + "category" + " = ?, " + "type" + " = ?, "
                    + "unitStructure" + " = ?, " + "quantityType" + " = ?, " + "totalExpectedProfit" + " = ?, "
                    + "totalCostPrice" + " = ?, " + "totalSalesPrice" + " = ?, " + "dateTimeCreated" + " = ?, "
                    + "dateTimeEdited" + " = ?, " + "barcode" + " = ?, " + "manufacturedDate" + " = ?, "
                    + "expiryDate" + " = ?, " + "notificationEnabled" + " = ?"
                    + " WHERE " + "businessId" + " = ? AND " + "productId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            setProductValues(pst, product);
            int update = pst.executeUpdate();
            return (update == 1);
        }
    }

    /**
     * Binds the columns in the order insertProduct and updateProduct share, business and product
     * id last. The creation time must not be null.
     */
    private static void setProductValues(PreparedStatement pst, ProductRecord product) throws SQLException
    {
        pst.setString(1, product.getDescription());
        pst.setString(2, product.getCategory());
        pst.setString(3, product.getType());
        // Serialized with a new XStream instance. Every type in the chain must also be one READER
        // allows, or the row can be written but not read back.
        pst.setString(4, new XStream().toXML(product.getUnitStructure()));
        pst.setString(5, product.getQuantityType());
        pst.setDouble(6, product.getTotalExpectedProfit());
        pst.setDouble(7, product.getTotalCostPrice());
        pst.setDouble(8, product.getTotalSalesPrice());
        pst.setTimestamp(9, new Timestamp(product.getDateTimeCreated().getTime()));
        // A null edit time is bound as SQL NULL instead of calling getTime on null.
        pst.setTimestamp(10, (product.getDateTimeEdited() == null) ? null
                : new Timestamp(product.getDateTimeEdited().getTime()));
        pst.setString(11, product.getBarcode());
        pst.setDate(12, product.getManufacturedDate());
        pst.setDate(13, product.getExpiryDate());
        pst.setBoolean(14, product.isNotificationEnabled());
        // Positions 15 and 16 are the last two inserted columns for insertProduct and the WHERE
        // pair for updateProduct.
        pst.setInt(15, product.getBusinessid());
        pst.setInt(16, product.getProductid());
    }

    /**
     * Stores the product's unit chain and grand totals, which its quantity changes keep in step.
     */
    public static boolean updateProductQuantity(ProductRecord product) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            // Other columns, such as description, dates and barcode, keep their stored values. The
            // totals are stored as the object holds them; nothing recomputes them here.
            String sql = "UPDATE " + TableConstants.INVENTORY_RECORDS
                    + " SET " + "unitStructure" + " = ?, " + "totalExpectedProfit" + " = ?, "
                    + "totalCostPrice" + " = ?, " + "totalSalesPrice" + " = ?"
                    + " WHERE " + "businessId" + " = ? AND " + "productId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, new XStream().toXML(product.getUnitStructure()));
            pst.setDouble(2, product.getTotalExpectedProfit());
            pst.setDouble(3, product.getTotalCostPrice());
            pst.setDouble(4, product.getTotalSalesPrice());
            pst.setInt(5, product.getBusinessid());
            pst.setInt(6, product.getProductid());
            int update = pst.executeUpdate();
            return (update == 1);
        }
    }

    /**
     * Puts back (restore) or takes out the quantity of the named unit, breaking open or carrying
     * into the units above it as ProductUnit does, and stores the result. A missing product throws
     * IllegalArgumentException.
     */
    public static boolean adjustProductQuantity(int businessId, int productId, String unitName, double quantity, boolean restore) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        // Throws before anything changes when the product is missing, so nothing is written.
        ProductRecord product = getProduct(businessId, productId);
        // restore true adds the quantity back; false deducts it. Both change only the in-memory
        // product until the write below.
        if (restore)
        {
            product.addQuantity(unitName, quantity);
        }
        else
        {
            product.deductQuantity(unitName, quantity);
        }
        // False when the write matches no row.
        return updateProductQuantity(product);
    }

    public static void truncateInventoryOnClientApp(ClientApp clientApp) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        // A null clientApp makes the call do nothing. Otherwise the clientApp's values are not
        // read.
        if (clientApp != null)
        {
            DBConfiguration dBConfig = new DBConfiguration();
            try (Connection conn = dBConfig.getDatabaseConnection())
            {
                // TRUNCATE TABLE takes no WHERE clause, so this empties the rows of every
                // business, not only the client's.
                String sql = "TRUNCATE TABLE " + TableConstants.INVENTORY_RECORDS;
                Statement st = conn.createStatement();
                st.executeUpdate(sql);
            }
        }
    }

}
