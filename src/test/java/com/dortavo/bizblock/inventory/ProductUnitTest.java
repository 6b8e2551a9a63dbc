/*
 * Checks ProductUnit's carrying and borrowing between nested unit levels, and its difference text,
 * using a carton that holds 12 packs of 10 pieces. Units are built by hand and nested through
 * setSubUnit, and quantities are changed through the ProductRecord that holds the structure.
 */
package com.dortavo.bizblock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The unit arithmetic stock counts and sales rest on: carrying into and breaking open parents. */
class ProductUnitTest {

    private static ProductUnit unit(String singular, String plural, double perParent) {
        ProductUnit unit = new ProductUnit();
        unit.setSingularName(singular);
        unit.setPluralName(plural);
        // unitQuantity is how many of this unit make one of its parent; the top level uses 1.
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

        // 125 pieces carry 12 packs and leave 5; 30 + 12 = 42 packs carry 3 cartons and leave 6; 2
        // + 3 = 5 cartons.
        product.addQuantity("Cartons", 2);
        product.addQuantity("Packs", 30);
        product.addQuantity("Pieces", 125);
        assertEquals("5 Cartons (6 Packs, 5 Pieces)", carton.toString());

        // Of 665 pieces in all (5×120 + 6×10 + 5), taking 131 leaves 534, which is 4 cartons, 5
        // packs and 4 pieces, so the deduction borrows from the higher levels.
        product.deductQuantity("Pieces", 131);
        assertEquals("4 Cartons (5 Packs, 4 Pieces)", carton.toString());
    }

    private static ProductUnit cartons(double cartons, double packs, double pieces) {
        ProductUnit carton = unit("Carton", "Cartons", 1);
        carton.setCurrentQuantity(cartons);
        carton.setSubUnit(unit("Pack", "Packs", 12));
        carton.getSubUnit().setCurrentQuantity(packs);
        carton.getSubUnit().setSubUnit(unit("Piece", "Pieces", 10));
        carton.getSubUnit().getSubUnit().setCurrentQuantity(pieces);
        return carton;
    }

    @Test
    void differenceOfThreeLevelsWithEqualCartonsNamesEachLevelOnce() {
        assertEquals(ProductUnit.BALANCED_STOCK, cartons(2, 3, 5).getDifference(cartons(2, 3, 5)));
        // Only the pieces differ, by 5 − 2 = 3, and the text names only that level.
        assertEquals("3 Pieces", cartons(2, 3, 5).getDifference(cartons(2, 3, 2)));
    }
}
