/*
 * Static helpers for the KSQL panels. One group builds and searches tree DataSets of a Model's
 * concepts and relations. The column order set by createConceptDataSet (name, label, text, type,
 * image) matches the value arrays in buildConceptDataSet and copyDataRecord, and
 * createSelectConceptDataSet matches buildOnlyConceptDataSet. The other group works on KSQL text
 * with regular expressions, and string2Obj parses text into a KSQL object through KSQLParser and
 * KSQLVisitor.
 */
package com.callavel.studio.ui.commonpanel.kql;

import com.callavel.design.model.Model;
import com.callavel.design.model.element.Concept;
import com.callavel.design.model.element.HasRelation;
import com.callavel.design.model.ksql.KSQLParser;
import com.callavel.studio.StudioPlugin2;
import com.callavel.studio.data.DataRecord;
import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.commonpanel.kql.model.KSQL;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

public class KSQLUtils {

	/**
	 * Only the text column, holding "label[name]", is shown; it is the tree column and the search
	 * field.
	 */
	public static DataSet createConceptDataSet(){
		DataSet ds = new DataSet();
		ds.setFireDataChangedEvent(false);
		ds.setDisplayStyle(1);
		ds.addColumn("name", "name", "string").setVisible(false);
		ds.addColumn("label", "label", "string").setVisible(false);
		ds.addColumn("text", "text", "string").setTreeColumn(true).setSearchField(true);
		ds.addColumn("type", "type", "string").setVisible(false);
		ds.addColumn("image").setVisible(false);
		return ds;
	}
	public static DataSet createSelectConceptDataSet(){
		DataSet ds = new DataSet();
		ds.setFireDataChangedEvent(false);
		ds.addColumn("name", "概念标识", "string").setLength(205).setSearchField(true);
		ds.addColumn("label", "名称", "string").setLength(155).setSearchField(true);
		ds.addColumn("image").setVisible(false);
		return ds;

	}
	/**
	 * Outer parentheses are peeled repeatedly and whitespace is collapsed, so "( (SELECT\n a FROM
	 * T) )" becomes "select a from t" and gives true. A blank string is true only when allNull is
	 * set.
	 */
	public static boolean isSelectExpress(String ksql, boolean allNull){
		ksql = ksql.trim();
		if(allNull && ksql.equals(""))return true;
		while(ksql.startsWith("(") && ksql.endsWith(")"))
			ksql = ksql.substring(1,ksql.length()-1).trim();
		ksql = ksql.toLowerCase().replaceAll("\\s+", " ");
		return ksql.startsWith("select "); 
	}
	/**
	 * 根据关系标识（如E、E.R1）返回关系标签
	 */
	public static String getRelationLabel(DataSet ds, String relationName){
		// With one part, the first top-level record named relationName supplies the label. With
		// two, as in "E.R1", the search stops at the first top-level E and returns its child R1's
		// label, or "" if there is no such child. Parts after the second are ignored.
		String[] sp = relationName.split("\\.");
		for(DataRecord re : ds.getData()){
			String reName = re.getString("name");
			if(sp.length == 1){
				if(reName.equals(relationName)){
					return re.getString("label");
				}
			}else if(reName.equals(sp[0])){
				for(DataRecord al : re.getChildList()){
					if(al.getString("name").equals(sp[1])){
						return al.getString("label");
					}
				}
				return "";
			}
		}
		return "";
	}
	public static void buildConceptDataSet(DataSet conceptDs, Model model, boolean withP, DataSet fromDs){
		Set<String> filterRelationId = null;
		
		// Exclusion keys come from fromDs: a record with concept "C" and name "a.R1" yields
		// "C.R1", and a record named "a" yields "C", which hides that concept's self entry.
		if(fromDs != null){
			filterRelationId = new HashSet<>();
			for(DataRecord re : fromDs.getData()){
				String fullName = re.getString("name");
				String name[] = fullName.split("\\.");
				String fn = re.getString("concept");
				if(name.length==2){
					fn += "." + name[1];
				}
				filterRelationId.add(fn);//过滤用。
			}
		}
		
		List<Concept> cs = model.getConceptList();
		for(Concept con : cs){
			String n = con.getName();
			String label = con.getLocalLabelText();
			// Each concept becomes a top-level record. Its children are an optional "*" entry when
			// withP is set, a self entry typed relation, then one entry per relation; each child
			// is skipped when its key is excluded.
			DataRecord conR = conceptDs.addRecord(new Object[]{n, label,label+"["+n+"]", "concept", "concept.gif"});
			if(withP){
				if(filterRelationId == null || !filterRelationId.contains(n+".*"))new DataRecord(new Object[]{"*", "*", "*", "*", "relation.gif"}, conR);
			}
			if(filterRelationId == null || !filterRelationId.contains(n)){
				new DataRecord(new Object[]{n, "", label+"["+n+"]", "relation", "relation.gif"}, conR);
			}
			List<HasRelation> rs = con.getHasRelationList();
			for(HasRelation r : rs){
				String rn = r.getLocalName();
				String label1 = r.getRelationAdapter().getLocalLabelText();
				if(filterRelationId != null && filterRelationId.contains(n+"."+rn)){
					continue;
				}
				new DataRecord(new Object[]{rn, label1,label1+"["+rn+"]", "relation", "relation.gif"}, conR);
			}
		}
	}
	public static void buildOnlyConceptDataSet(DataSet ds, Model model){
		List<Concept> cs = model.getConceptList();
		for(Concept con : cs){
			String n = con.getName();
			String label = con.getLocalLabelText();
			ds.addRecord(new Object[]{n, label, "concept.gif"});
		}
	}
	
	public static DataRecord getSingleSelectedRecord(DataSet ds){
		List list = ds.getSelectedRecord();
		if(list.size() > 0){
			return (DataRecord)list.get(0);
		}
		return null;
	}
	/**
	 * Returns the first top-level concept record with that name. getConceptList collects all such
	 * records, and getConceptByAlias compares "alias" instead.
	 */
	public static DataRecord getConcept(DataSet ds, String name){
		for(DataRecord r : ds.getData()){
			if(r.getString("type").equals("concept") && r.getValue("name").equals(name)){
				return r;
			}
		}
		return null;
	}
	public static DataRecord getConceptByAlias(DataSet ds, String alias){
		for(DataRecord r : ds.getData()){
			if(r.getString("type").equals("concept") && r.getValue("alias").equals(alias)){
				return r;
			}
		}
		return null;
	}
	public static List<DataRecord> getConceptList(DataSet ds, String name){
		List list = new ArrayList();
		for(DataRecord r : ds.getData()){
			if(r.getString("type").equals("concept") && r.getValue("name").equals(name)){
				list.add(r);
			}
		}
		return list;
	}
	public static DataRecord copyDataRecord(DataRecord r, DataRecord parent, DataSet ds){
		return copyDataRecord(r, parent, ds, false);
	}
	/**
	 * A non-null parent makes the copy its child; otherwise the copy is added at the top of ds.
	 * allChild copies only direct children, because the recursive call uses the overload that
	 * passes false.
	 */
	public static DataRecord copyDataRecord(DataRecord r, DataRecord parent, DataSet ds, boolean allChild){
		if(r == null)return null;
		DataRecord newR = null;
		if(parent != null){
			newR = new DataRecord(new Object[]{r.getValue("name"), r.getValue("label"), r.getValue("text"), r.getValue("type"), r.getValue("image")}, parent);
		}else{
			newR = ds.addRecord(new Object[]{r.getValue("name"), r.getValue("label"), r.getValue("text"), r.getValue("type"), r.getValue("image")});
		}
		if(allChild){
			for(DataRecord c : r.getChildList()){
				copyDataRecord(c, newR, ds);
			}
		}
		return newR;
	}
	public static void showWarring(String msg){
		MessageDialog.openWarning(StudioPlugin2.getShell(), "提示", msg);
	}
	
	/**
	 * Replaces all style ranges on every call. Keywords match only as whole words written fully in
	 * upper or lower case, so "Select" stays plain.
	 */
	public static void highLight(StyledText styledText, int lineIndex, int offset){
		String text = styledText.getText();
		Pattern p = Pattern.compile("\\b(SELECT|FROM|OPTIONAL|JOIN|ON|WHERE|LIKE|IN|IS|NULL|NOT|NULL|AND|OR|ORDER|BY|ASC|DESC|AS" +
				"|GROUP|HAVING" +
				"|select|from|optional|join|on|where|like|in|is|null|not|null|and|or|order|by|asc|desc|as" +
				"|group|having" +
				"|DROP|drop|CREATE|create|PRIMARY|KEY|primary|key" +
				"|ALTER|alter|MODIFY|modify" +
				"|TABLE|table|COLUMN|column|ADD|add|RENAME|rename|TO|to" +
				"|INSERT|insert|INTO|into" +
				"|DISTINCT|distinct|UNIQUE|unique|CONSTRAINT|constraint" +
				"|COMMENT|comment|INDEX|index|LIMIT|limit" +
				"|UNION|union)\\b");
		Matcher matcher = p.matcher(text);
		Color reserved = new Color(styledText.getDisplay(),127,0,85);
		List list = new ArrayList();
		while(matcher.find()){
			StyleRange styleRegion = new StyleRange();
			list.add(styleRegion);
			styleRegion.start = matcher.start(1);
			styleRegion.length = matcher.end(1) - matcher.start(1);
			styleRegion.fontStyle = SWT.BOLD;
			styleRegion.foreground = reserved;
		}
		StyleRange[] styles = new StyleRange[list.size()];
		list.toArray(styles);
		styledText.setStyleRanges(styles);
	}

	public static KSQL string2Obj(String ksql){
		KSQL k = new KSQL();
		KSQLParser parser = new KSQLParser();
		
		KSQLVisitor visitor = new KSQLVisitor(k);
		// The visitor fills k while walking the parsed tree.
		parser.parse(ksql).accept(visitor);
		return k;
	}
	
	/**
	 * 包括字母、数字、下划线，且首字母不能为数字
	 */
	public static boolean nameCheck(String str){
		// For example, "_a1" passes, while "1a" and "a-b" fail.
		return str.matches("^[_a-zA-Z][_a-zA-Z0-9]*$");
	}
	public static void main(String[] args) {
		
		System.out.println(format("select c.* from SA_OPManageType a join (select t from test t) a"));
	}
	
	public static int count = 0;
	public static int getCountNumber(){
		
		// Pre-increment, so the first call returns 1.
		return ++count;
		
	}
	
	/**
	 * ":alias", ".alias" and "alias(" are swapped for placeholders, the remaining whole-word alias
	 * is replaced, and the placeholders are restored. With alias "a" and rep "b", "a.x = :a and
	 * f.a and a (1)" becomes "b.x = :a and f.a and a(1)", and the space before "(" is dropped.
	 */
	public static String replaceConceptAlias(String express, String alias, String rep){
		if(express.trim().equals(""))return express;
		//:alias(:变量) .alias(关联) alias( 函数)
		express = express.replaceAll(":"+alias+"\\b", ",__var__,")
				.replaceAll("\\."+alias+"\\b", ",__relation__,")
				.replaceAll("\\b"+alias+"\\s*\\(", ",__fun__,")
				.replaceAll("\\b"+alias+"\\b", rep)
				.replaceAll(",__var__,", ":"+alias)
				.replaceAll(",__relation__,", "."+alias)
				.replaceAll(",__fun__,", alias+"(");
		
		return express;
	}
	
	/**
	 * Inserts "\n    " before each keyword except at index 0. Lowercase select, from, where and
	 * order break only at their first occurrence, while join, group, having and uppercase keywords
	 * break every time. For example, "select a from t where x" becomes "select a \n    from t \n
	 * where x".
	 */
	public static String format(String ksql){
		if(ksql.trim().equals(""))return ksql;
		ksql = ksql.trim().replaceAll("\\s+", " ");
		Pattern p = Pattern.compile("\\b(SELECT|select|FROM|from|JOIN|join|WHERE|where|HAVING|having|ORDER|order|GROUP|group)\\b");
		Matcher m = p.matcher(ksql);
		StringBuffer sb = new StringBuffer(ksql);
		int allLineNumber = 0;
		boolean select = false,from = false, where = false, order = false;
        while(m.find()){
        	String matchStr = m.group().trim();
        	if(matchStr.equals("select")){
        		if(select)continue;
        		else select = true;
        	}
        	else if(matchStr.equals("from")) {
        		if(from)continue;
        		else from = true;
        	}
        	else if(matchStr.equals("where")){
        		if(where )continue;
        		else where = true;
        	}
        	else if(matchStr.equals("order")){
        		if(order)continue;
        		else order = true;
        	}
        	int nu = m.start(1);
        	if(nu == 0){
        		continue;
        	}
	        sb.insert(nu + allLineNumber, "\n    ");
	        // Matcher positions refer to the unmodified string, so each inserted 5-character break
	        // shifts later positions by 5.
	        allLineNumber+=5;
        }
        return sb.toString();
	}
	
	/**
	 * Returns true as soon as "union" appears, or when a second "join" follows without an "on" in
	 * between. For example, "a join b join c on x" gives true, while "a join b on x join c on y"
	 * gives false. Every match is also printed to standard output.
	 */
	public static boolean isNestedJoin(String express){
		express = express.toLowerCase();
		Pattern p = Pattern.compile("\\b(join|on|union)\\b");
		Matcher m = p.matcher(express);
		boolean join = false;
        while(m.find()){
        	String matchStr = m.group();
        	System.out.println(matchStr);
        	if(matchStr.equals("join")){
        		if(join)return true;
        		else join = true;
        	}
        	if(matchStr.equals("on")){
        		join = false;
        	}
        	if(matchStr.equals("union")){
        		return true;
        	}
        }
        
        
        return false;
	}
}
