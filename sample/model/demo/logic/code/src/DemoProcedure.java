/**
 * 演示模块的过程代码：demo.procedure.m的demoQueryProcedure(DemoProcedure.query)和demoSaveProcedure(DemoProcedure.save)
 */
public class DemoProcedure {

	/**
	 * Both entry points accept their arguments and return without doing anything with them.
	 */
	public static void query(String dataModel, String ksql, Integer limit){
		
	}

	public static void save(String concept, Object data){
		
	}
}
