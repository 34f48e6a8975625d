package tech.dorronix.beep_loader;

import android.content.Context;

import dalvik.system.DexClassLoader;

public class JarClassLoader { 

    public static DexClassLoader getClassLoader(String intput_jar_file_path, Context context) {
        
        // getDir creates the "dex" directory when absent, so optimized output stays app-private.
        String output_dir = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
        System.out.println("output Dir" + output_dir);
        // Each call builds a new loader, so classes loaded twice are distinct types.
        return new DexClassLoader(  
        intput_jar_file_path, // 需要导入的jar包或apk文件路径  
        output_dir, // dex优化文件路径  
        null, // libarary位置  
        context.getClassLoader()); // 父类加载器  
    }
}
