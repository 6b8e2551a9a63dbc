/*
 * Stores product categories per business and rebuilds their parent chains on read. Each row names
 * its parent by categoryName in the parentCategory column. The private row mapper builds a
 * ProductCategory, then loads the parent by name through getCategory(int, String), which maps that
 * row the same way. Every read therefore fetches the whole ancestor chain, with one query and one
 * connection per level. insertNewCategory writes whatever categoryId the category carries;
 * getNextCategoryId supplies one above the current highest.
 */
package com.dortavo.bizblock.inventory;

import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CategoriesDAO
{

    /**
     * The parent is fetched while the caller's connection and result set are still open, so a
     * chain of n ancestors holds up to n+1 connections at once. A NULL parentCategory ends the
     * chain. A parent name with no matching row leaves the parent null, because the lookup returns
     * null.
     */
    private static ProductCategory getCategory(ResultSet rs) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        ProductCategory category = new ProductCategory();
        int businessId = rs.getInt("businessId");
        String parentCategoryName = rs.getString("parentCategory");

        category.setBusinessId(businessId);
        category.setCategoryId(rs.getInt("categoryId"));
        category.setCategoryName(rs.getString("categoryName"));

        if (parentCategoryName != null)
        {
            category.setParentCategory(getCategory(businessId, parentCategoryName));
        }
        return category;
    }

    /**
     * With check4Duplicate true, a name the same business already uses makes this return false
     * before the insert connection opens. The check and the insert run on separate connections.
     * Otherwise the method returns whether exactly one row was added.
     */
    public static boolean insertNewCategory(ProductCategory category, boolean check4Duplicate) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        if (check4Duplicate && categoryNameExists(category.getBusinessId(), category.getCategoryName()))
        {
            return false;
        }

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "INSERT INTO " + TableConstants.PRODUCT_CATEGORIES
                    + " (" + "businessId" + ", " + "categoryId" + ", " + "categoryName" + ", " + "parentCategory" + ")"
                    + " VALUES (?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            ProductCategory parentCategory = category.getParentCategory();

            pst.setInt(1, category.getBusinessId());
            pst.setInt(2, category.getCategoryId());
            pst.setString(3, category.getCategoryName());
            // Only the parent's name is stored, so the parent object needs a name but no id. A
            // null parent writes NULL, which makes this a top-level category.
            pst.setString(4, (parentCategory != null ? parentCategory.getCategoryName() : null));
            int update = pst.executeUpdate();
            return (update == 1);
        }

    }

    /**
     * Finds the row by businessId and categoryId and rewrites its name and parent name. Any update
     * count other than 1, including 0 for an unknown id, raises IllegalArgumentException.
     */
    public static void updateCategory(ProductCategory category) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "UPDATE " + TableConstants.PRODUCT_CATEGORIES
                    + " SET " + "categoryName" + " = ?, " + "parentCategory" + " = ?  WHERE " + "businessId" + " = ? AND " + "categoryId" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            ProductCategory parentCategory = category.getParentCategory();

            pst.setString(1, category.getCategoryName());
            pst.setString(2, (parentCategory != null ? parentCategory.getCategoryName() : null));
            pst.setInt(3, category.getBusinessId());
            pst.setInt(4, category.getCategoryId());
            int update = pst.executeUpdate();
            if (update != 1)
            {
                throw new IllegalArgumentException("Invalid category id.");
            }
        }
    }

    /**
     * Walks up through getParentCategory and returns true as soon as an ancestor has the same name
     * as the starting category. For example, A whose parent B has parent A gives true, while A
     * under B under a root gives false. It works only on the objects in memory, makes no database
     * call, and compares names, not ids. Each ancestor's name must be non-null.
     */
    public static boolean hasRecursiveParent(ProductCategory category)
    {
        ProductCategory currentCategory = category;
        ProductCategory parent;
        while ((parent = currentCategory.getParentCategory()) != null)
        {
            if (parent.getCategoryName().equals(category.getCategoryName()))
            {
                return true;
            }
            currentCategory = parent;
        }
        return false;
    }

    /**
     * Children are matched by the given category's name within its business, so its current name,
     * not its id, decides the result. Each child comes back with its ancestor chain loaded.
     */
    public static List<ProductCategory> getSubCategories(ProductCategory category) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.PRODUCT_CATEGORIES
                    + " WHERE " + "businessId" + " = ? AND " + "parentCategory" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, category.getBusinessId());
            pst.setString(2, category.getCategoryName());
            ResultSet rs = pst.executeQuery();
            List<ProductCategory> categories = new ArrayList<>();
            while (rs.next())
            {
                categories.add(getCategory(rs));
            }
            return categories;
        }
    }

    /**
     * Returns null, not an exception, when no row matches.
     */
    public static ProductCategory getCategory(int businessId, int categoryId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.PRODUCT_CATEGORIES
                    + " WHERE " + "businessId" + " = ? AND " + "categoryId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, categoryId);
            ResultSet rs = pst.executeQuery();
            if (rs.next())
            {
                return getCategory(rs);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Returns the first row with this name for the business, or null. The row mapper and
     * categoryNameExists both depend on that null.
     */
    public static ProductCategory getCategory(int businessId, String categoryName) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.PRODUCT_CATEGORIES
                    + " WHERE " + "businessId" + " = ? AND " + "categoryName" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, categoryName);
            ResultSet rs = pst.executeQuery();
            if (rs.next())
            {
                return getCategory(rs);
            }
            else
            {
                return null;
            }
        }
    }

    public static boolean categoryNameExists(int businessId, String categoryName) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        ProductCategory category = getCategory(businessId, categoryName);
        return (category != null);
    }

    /**
     * Ancestors are fetched separately for every row, so a business with many nested categories
     * runs many extra queries.
     */
    public static List<ProductCategory> getAllCategories(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.PRODUCT_CATEGORIES
                    + " WHERE " + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            ResultSet rs = pst.executeQuery();
            List<ProductCategory> categories = new ArrayList<>();
            while (rs.next())
            {
                ProductCategory category = getCategory(rs);
                categories.add(category);
            }
            return categories;
        }
    }

    /**
     * Takes the business's highest categoryId and adds one: ids 1, 2 and 5 give 6, and a business
     * with no categories gives 1. Gaps below the maximum are not filled.
     */
    public static int getNextCategoryId(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.PRODUCT_CATEGORIES
                    + " WHERE " + "businessId" + " = ? ORDER BY " + "categoryId" + " DESC LIMIT 1";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            ResultSet rs = pst.executeQuery();
            if (rs.next())
            {
                return rs.getInt("categoryId") + 1;
            }
            else
            {
                return 1;
            }
        }
    }

    /**
     * Returns true only when exactly one row was removed. Rows that name this category as their
     * parent are left as they are.
     */
    public static boolean deleteCategory(int businessId, int categoryId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "DELETE FROM " + TableConstants.PRODUCT_CATEGORIES
                    + " WHERE " + "businessId" + " = ? AND " + "categoryId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, categoryId);
            int update = pst.executeUpdate();
            return (update == 1);
        }
    }

    /**
     * Empties the whole categories table, for all businesses, but only when clientApp is non-null;
     * with null it does nothing. The null check is the only use of clientApp.
     */
    public static void truncateCategoriesOnClientApp(ClientApp clientApp) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        if (clientApp != null)
        {
            DBConfiguration dBConfig = new DBConfiguration();
            try (Connection conn = dBConfig.getDatabaseConnection())
            {
                String sql = "TRUNCATE TABLE " + TableConstants.PRODUCT_CATEGORIES;
                Statement st = conn.createStatement();
                st.executeUpdate(sql);
            }
        }
    }

}
