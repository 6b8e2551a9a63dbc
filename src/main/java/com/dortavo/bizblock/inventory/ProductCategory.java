package com.dortavo.bizblock.inventory;

/**
 * A category products are filed under, one row of the product_categories table. The parent is
 * stored by its name and read back as the whole parent category; a top-level category has none.
 */
public class ProductCategory {

    private int businessId;
    private int categoryId;
    private String categoryName;
    /**
     * Null for a top-level category, so a walk up through the parents ends at that null.
     */
    private ProductCategory parentCategory;

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public ProductCategory getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(ProductCategory parentCategory) {
        this.parentCategory = parentCategory;
    }

}
