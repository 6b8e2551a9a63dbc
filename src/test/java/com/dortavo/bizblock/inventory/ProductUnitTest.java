package com.dortavo.bizblock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The unit arithmetic stock counts and sales rest on: carrying into and breaking open parents. */
class ProductUnitTest {

    private static ProductUnit unit(String singular, String plural, double perParent) {
        ProductUnit unit = new ProductUnit();
        unit.setSingularName(singular);
        unit.setPluralName(plural);
        unit.setUnitQuantity(perParent);
        return unit;
    }

    @Test
    void wholeParentUnitsAreCarriedUpAndBrokenOpenDown() {
        ProductUnit carton = unit("Carton", "Cartons", 1);
        carton.setSubUnit(unit("Pack", "Packs", 12));
        carton.getSubUnit().setSubUnit(unit("Piece", "Pieces", 10));
        ProductRecord product = new ProductRecord();
        product.setUnitStructure(carton);

        product.addQuantity("Cartons", 2);
        product.addQuantity("Packs", 30);
        product.addQuantity("Pieces", 125);
        assertEquals("5 Cartons (6 Packs, 5 Pieces)", carton.toString());

        product.deductQuantity("Pieces", 131);
        assertEquals("4 Cartons (5 Packs, 4 Pieces)", carton.toString());
    }
}
