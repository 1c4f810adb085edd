/*
 * Checks that the relation table's size and scale sorters compare by number, so a relation of 9
 * sorts before one of 10, which text order would reverse ("10" before "9").
 */
package com.callavel.studio.ui.editors.ontology;

import static org.junit.Assert.assertTrue;

import com.callavel.design.model.element.Relation;

import org.junit.Test;

/**
 * 本体设计页的关系表点列头排序：长度、精度按数值排
 */
public class RelationSorterTest {

	/**
	 * Size and scale take the same value, so one pair of relations serves both sorters.
	 */
	private static Relation relation(int size) {
		Relation relation = new Relation();
		relation.setSize(size);
		relation.setScale(size);
		return relation;
	}

	@Test
	public void sortsSizeAndScaleAsNumbers() {
		Relation nine = relation(9);
		Relation ten = relation(10);
		assertTrue(RelationSorter.SIZE_ASC.compare(null, nine, ten) < 0);
		assertTrue(RelationSorter.SIZE_DESC.compare(null, nine, ten) > 0);
		assertTrue(RelationSorter.SCALE_ASC.compare(null, nine, ten) < 0);
	}
}
