/*
 * Orders Relation rows in a JFace viewer by one attribute, chosen by an integer key whose size
 * picks the attribute and whose sign picks the direction. Twenty shared instances cover ten
 * attributes, each ascending and descending, and the private constructor keeps that set fixed. The
 * viewer calls compare for each pair of elements, while compareByKey runs the same switch for a
 * key passed in, with no instance needed. Text is compared case-sensitively, size and scale go
 * through a numeric comparison, and flags are compared as their text. A null met anywhere makes
 * the pair compare equal.
 */
package com.callavel.studio.ui.editors.ontology;

import com.callavel.design.model.element.Relation;

import java.util.Locale;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

class RelationSorter extends ViewerSorter {
	
	/**
	 * Each pair uses a key and its negation, so NAME_ASC is 2 and NAME_DESC is -2; labels are 1,
	 * data type 3, default value 4, size 5, scale 6, inverse 7, single-valued 8, required 9,
	 * unique 10.
	 */
	protected static final RelationSorter NAME_ASC = new RelationSorter(2);

	protected static final RelationSorter NAME_DESC = new RelationSorter(-2);
	
	protected static final RelationSorter LABEL_ASC = new RelationSorter(1);
	
	protected static final RelationSorter LABEL_DESC = new RelationSorter(-1);
	
	protected static final RelationSorter DATA_TYPE_ASC = new RelationSorter(3);

	protected static final RelationSorter DATA_TYPE_DESC = new RelationSorter(-3);
	
	protected static final RelationSorter INVERSE_OF_ASC = new RelationSorter(7);
	
	protected static final RelationSorter INVERSE_OF_DESC = new RelationSorter(-7);
	
	protected static final RelationSorter SINGLE_VALUED_ASC = new RelationSorter(8);
	
	protected static final RelationSorter SINGLE_VALUED_DESC = new RelationSorter(-8);
	
	protected static final RelationSorter DEFAULT_VALUE_ASC = new RelationSorter(4);

	protected static final RelationSorter DEFAULT_VALUE_DESC = new RelationSorter(-4);
	
	protected static final RelationSorter SIZE_ASC = new RelationSorter(5);
	
	protected static final RelationSorter SIZE_DESC = new RelationSorter(-5);
	
	protected static final RelationSorter SCALE_ASC = new RelationSorter(6);
	
	protected static final RelationSorter SCALE_DESC = new RelationSorter(-6);
	
	protected static final RelationSorter REQUIRED_ASC = new RelationSorter(9);
	
	protected static final RelationSorter REQUIRED_DESC = new RelationSorter(-9);
	
	protected static final RelationSorter UNIQUE_ASC = new RelationSorter(10);
	
	protected static final RelationSorter UNIQUE_DESC = new RelationSorter(-10);
	
	/**
	 * Set once by the constructor and not reassigned, so an instance always sorts the same way.
	 */
	private int sortKey;
	
	/**
	 * Exposes the key so callers can tell which attribute and direction this instance applies.
	 */
	public int getSortKey() {
		return this.sortKey;
	}

	/**
	 * Private, so the static constants are the only instances.
	 */
	private RelationSorter(int sortKey) {
		super();
		this.sortKey = sortKey;
	}

	
	/**
	 * Parses both strings as doubles so that "10" sorts after "9": Double.compare(10.0, 9.0) gives
	 * 1, whereas plain text order would put "10" first.
	 */
	private static int compareNumeric(String value1, String value2) {
		try {
			return Double.compare(Double.parseDouble(value1), Double.parseDouble(value2));
		} catch (NumberFormatException e) {
			// If either string is not a number, falls back to case-sensitive text order; a null
			// here would throw a NullPointerException up to the caller's catch.
			return value1.compareTo(value2);
		}
	}
	
	/**
	 * Static twin of compare; the two switches must be kept identical, or sorting through an
	 * instance and through this method would disagree.
	 */
	public static int compareByKey(Object obj1, Object obj2,int sortKey){
		try{
			Relation attr1 = (Relation)obj1;
			Relation attr2 = (Relation)obj2;
			String nullValue1 = "";
			String nullValue2 = "";
			// Ascending branches compare first against second; descending branches swap the
			// operands instead of negating the result.
			switch (sortKey) {
			case 2:
				nullValue1 = attr1.getName();
				nullValue2 = attr2.getName();
				// String.compareTo orders by character code, so "Zeta" sorts before "alpha".
				return nullValue1.compareTo(nullValue2);
			case 1:
				// Looks up the label for the default locale's text form, such as "en_US"; if the
				// lookup or its text is null, the exception is caught and the pair counts as
				// equal.
				nullValue1 = attr1.getLabelByLang(Locale.getDefault().toString()).getText();
				nullValue2 = attr2.getLabelByLang(Locale.getDefault().toString()).getText();
				return nullValue1.compareTo(nullValue2);
			case -2:
				nullValue1 = attr1.getName();
				nullValue2 = attr2.getName();
				return nullValue2.compareTo(nullValue1);
			case -1:
				nullValue1 = attr1.getLabelByLang(Locale.getDefault().toString()).getText();
				nullValue2 = attr2.getLabelByLang(Locale.getDefault().toString()).getText();
				return nullValue2.compareTo(nullValue1);
			case 3:
				return attr1.getDataType().compareTo(attr2.getDataType());
			case -3:
				nullValue1 = attr1.getDataType();
				nullValue2 = attr2.getDataType();
				return nullValue2.compareTo(nullValue1);
			case 4:
				return attr1.getDefaultValueExpr().compareTo(attr2.getDefaultValueExpr());
			case -4:
				nullValue1 = attr1.getDefaultValueExpr();
				nullValue2 = attr2.getDefaultValueExpr();
				return nullValue2.compareTo(nullValue1);
			case 5:
				// Appending "" turns the value into its text form for compareNumeric, which parses
				// it back.
				nullValue1 = attr1.getSize()+"";
				nullValue2 = attr2.getSize()+"";
				return compareNumeric(nullValue1, nullValue2);
			case -5:
				nullValue1 = attr1.getSize()+"";
				nullValue2 = attr2.getSize()+"";
				return compareNumeric(nullValue2, nullValue1);
			case 6:
				nullValue1 = attr1.getScale()+"";
				nullValue2 = attr2.getScale()+"";
				return compareNumeric(nullValue1, nullValue2);
			case -6:
				nullValue1 = attr1.getScale()+"";
				nullValue2 = attr2.getScale()+"";
				return compareNumeric(nullValue2, nullValue1);
			case 7:
				return attr1.getInverseOf().compareTo(attr2.getInverseOf());
			case -7:
				nullValue1 = attr1.getInverseOf();
				nullValue2 = attr2.getInverseOf();
				return nullValue2.compareTo(nullValue1);
			case 8:
				// Flags compare as "false" and "true"; "false".compareTo("true") is 102 minus 116,
				// which is -14, so false comes first when ascending.
				return (attr1.isSingleValued()+"").compareTo(attr2.isSingleValued()+"");
			case -8:
				nullValue1 = attr1.isSingleValued()+"";
				nullValue2 = attr2.isSingleValued()+"";
				return nullValue2.compareTo(nullValue1);
			case 9:
				return (attr1.isRequired()+"").compareTo(attr2.isRequired()+"");
			case -9:
				nullValue1 = attr1.isRequired()+"";
				nullValue2 = attr2.isRequired()+"";
				return nullValue2.compareTo(nullValue1);
			case 10:
				return (attr1.isUnique()+"").compareTo(attr2.isUnique()+"");
			case -10:
				nullValue1 = attr1.isUnique()+"";
				nullValue2 = attr2.isUnique()+"";
				return nullValue2.compareTo(nullValue1);
			}
			// Any key not listed, such as 0 or 11, leaves the order unchanged by reporting
			// equality.
			return 0;
		}catch(NullPointerException e){
			// A null attribute value or element makes the pair equal rather than failing the sort;
			// a non-Relation element still throws ClassCastException.
			return 0;
		}
	}
	
	
	/**
	 * Called by the viewer for each pair; uses this instance's key with the same mapping as
	 * compareByKey.
	 */
	public int compare(Viewer viewer, Object obj1, Object obj2) {
		try{
			Relation attr1 = (Relation)obj1;
			Relation attr2 = (Relation)obj2;
			String nullValue1 = "";
			String nullValue2 = "";
			switch (this.sortKey) {
			case 2:
				nullValue1 = attr1.getName();
				nullValue2 = attr2.getName();
				return nullValue1.compareTo(nullValue2);
			case 1:
				nullValue1 = attr1.getLabelByLang(Locale.getDefault().toString()).getText();
				nullValue2 = attr2.getLabelByLang(Locale.getDefault().toString()).getText();
				return nullValue1.compareTo(nullValue2);
			case -2:
				nullValue1 = attr1.getName();
				nullValue2 = attr2.getName();
				return nullValue2.compareTo(nullValue1);
			case -1:
				nullValue1 = attr1.getLabelByLang(Locale.getDefault().toString()).getText();
				nullValue2 = attr2.getLabelByLang(Locale.getDefault().toString()).getText();
				return nullValue2.compareTo(nullValue1);
			case 3:
				return attr1.getDataType().compareTo(attr2.getDataType());
			case -3:
				nullValue1 = attr1.getDataType();
				nullValue2 = attr2.getDataType();
				return nullValue2.compareTo(nullValue1);
			case 4:
				return attr1.getDefaultValueExpr().compareTo(attr2.getDefaultValueExpr());
			case -4:
				nullValue1 = attr1.getDefaultValueExpr();
				nullValue2 = attr2.getDefaultValueExpr();
				return nullValue2.compareTo(nullValue1);
			case 5:
				nullValue1 = attr1.getSize()+"";
				nullValue2 = attr2.getSize()+"";
				return compareNumeric(nullValue1, nullValue2);
			case -5:
				nullValue1 = attr1.getSize()+"";
				nullValue2 = attr2.getSize()+"";
				return compareNumeric(nullValue2, nullValue1);
			case 6:
				nullValue1 = attr1.getScale()+"";
				nullValue2 = attr2.getScale()+"";
				return compareNumeric(nullValue1, nullValue2);
			case -6:
				nullValue1 = attr1.getScale()+"";
				nullValue2 = attr2.getScale()+"";
				return compareNumeric(nullValue2, nullValue1);
			case 7:
				return attr1.getInverseOf().compareTo(attr2.getInverseOf());
			case -7:
				nullValue1 = attr1.getInverseOf();
				nullValue2 = attr2.getInverseOf();
				return nullValue2.compareTo(nullValue1);
			case 8:
				return (attr1.isSingleValued()+"").compareTo(attr2.isSingleValued()+"");
			case -8:
				nullValue1 = attr1.isSingleValued()+"";
				nullValue2 = attr2.isSingleValued()+"";
				return nullValue2.compareTo(nullValue1);
			case 9:
				return (attr1.isRequired()+"").compareTo(attr2.isRequired()+"");
			case -9:
				nullValue1 = attr1.isRequired()+"";
				nullValue2 = attr2.isRequired()+"";
				return nullValue2.compareTo(nullValue1);
			case 10:
				return (attr1.isUnique()+"").compareTo(attr2.isUnique()+"");
			case -10:
				nullValue1 = attr1.isUnique()+"";
				nullValue2 = attr2.isUnique()+"";
				return nullValue2.compareTo(nullValue1);
			}
			// Unknown keys report equality, leaving the viewer's order of those elements to the
			// sort itself.
			return 0;
		}catch(NullPointerException e){
			// Swallows nulls from any getter so the viewer can finish sorting; such rows end up in
			// no defined place.
			return 0;
		}
	}
	
}
