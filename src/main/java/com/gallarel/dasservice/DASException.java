/*
 * Carries a numeric error code along with the message and optional cause of a DAS failure. The
 * public constants are the codes callers pass in and later read back through getErrorCode, and
 * toString joins code, message and cause into one line.
 */
package com.gallarel.dasservice;

/**
 * 
 * <p>类名称：DASException</p>
 * <p>类描述：DAS框架的异常</p>
 */
@SuppressWarnings("serial")
public class DASException extends RuntimeException {
	
	//没有定义的异常
	public static int NoDefined = 0;
	
	//初始化
	//配置文件不存在
	public static int CongigureFileNotFound = 301;
	//配置文件组织错误，不能转化成可识别的xml文件
	public static int CongigureFileFormatErr = 302;
	//资源文件的组织错误
	public static int ResourceFileFormatErr = 304;
	
	//持久化数据时的异常定义
	//对象物理上不存在的异常，比如想删除某个对象，但是该对象根本就不存在
	public static int ObjectNoExist = 319;
	//插入时，主键重复
	public static int PrimaryKeyConflict = 320;
	//对已删除的持久对象进行操作时抛出，close()后也抛出
	public static int ObjectDeletedErr = 321;
	//对processing中的非持久对象进行操作时抛出，例如对新的或已经根据主键删除的对象，调用replicate时抛出
	public static int TransientObjectErr = 322;
	//删除和修改数据是抛出的异常
	public static int DeleteObjectFailure = 303;
	public static int UpdateObjectErr = 305;
	public static int SaveObjectErr = 307;
	public static int SaveOrUpdateObjectErr = 306;
	//刷新对象时抛出的异常
	public static int RefreshObjectErr = 318;
	//加载对象时抛出的异常
	public static int LoadObjectErr = 308;
	//执行更新和查询语句时抛出的异常
	public static int ExecuteUpdateErr = 309;
	public static int ExecuteQueryErr = 310;
	public static int ExecuteSQLQueryErr = 311;
	public static int ExecuteQueryPageErr = 312;
	//业务实体不存在的异常
	public static int EntityNoExist = 313;
	//hql语句书写错误的异常
	public static int QuerySyntaxProblem = 314;
	//增加数据源时的异常
	public static int DatasourceNoExist = 315;
	//更新HQL语句书写错误的异常
	public static int UpdateSyntaxProblem = 316;
	//根据数据源找不到数据库会话工厂的异常
	public static int SessionFactoryNotFound = 317;
	//不存在文件
	public static int FileNoExist = 323;
	//非法参数
	public static int InvalidParameters = 324;

	/**
	 * Stays 0, the NoDefined value, when the message-only constructor is used.
	 */
	private int errorCode = 0;
	public DASException(String msg) {
		super(msg);
	}
	
	public int getErrorCode(){
		return this.errorCode;
	}
	
	/**
	 * For failures with no underlying exception; the code is stored as given, with no check
	 * against the constants.
	 */
	public DASException(String msg, int errCode){
		super(msg);
		this.errorCode = errCode;
	}
	
	/**
	 * 将产生的异常添加到DASException中，表示DASException是由于哪个异常引起的
	 * @param msg 反映该异常的信息
	 * @param errCode 该异常对应的错误代码
	 * @param exce 是由哪个异常引起该异常的
	 */
	public DASException(String msg, int errCode, Exception exce){
		// Keeps the original exception as the cause, so getCause and toString can report it.
		super(msg, exce);
		this.errorCode = errCode;
	}
	
	//重写异常信息
	@Override
	public String toString(){
		// Builds for example "errorCode:302 errorInfo:bad file,java.io.IOException: x"; the comma
		// and cause part appears only when a cause was given.
		StringBuffer sb = new StringBuffer();
		sb.append("errorCode:");
		sb.append(this.errorCode);
		sb.append(" errorInfo:");
		sb.append(this.getMessage());
		if(this.getCause() != null){
			sb.append(",");
			sb.append(this.getCause().toString());
		}
		return sb.toString();
	}
}
