@echo off
rem 编译UI模型: compileUI.bat <模型上级目录> [UI路径 ...] <java|w> <编译Java依赖的lib目录>
set COMPILE_JAVA_DEPEND_LIB=../../runtime/UIServer/WEB-INF/lib
set CLASSPATH=.;bin;compileUI.jar
java -cp %CLASSPATH% com.callavel.tools.CompileUI %*
