// Run by gmavenplus in generate-sources (bound: project, log). Plain Maven + Debian aapt (v1):
// 1. every resolved <type>aar</type> artifact is unpacked to target/aar/<g>-<a>/ and its classes.jar
//    replaces the .aar on the compile/test class path (Maven itself leaves AAR classes off);
// 2. aapt compiles app res/ + every non-test AAR's res/ into target/resources.ap_ and writes
//    R.java (public static final int) for the app package and, via --extra-packages, for each library package;
// 3. stubs/ joins the compile source roots;
// 4. target/test-classes/com/android/tools/test_config.properties points Robolectric at the apk + manifest.
import groovy.io.FileType
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File genDir = new File(target, 'generated-sources/r')
File apk = new File(target, 'resources.ap_')
String aapt = System.getenv('AAPT') ?: 'aapt'
String frameworkRes = session.userProperties['android.framework.res'] ?: project.properties['android.framework.res'] ?:
    '/usr/share/android-framework-res/framework-res.apk'
String appPackage = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]

List<File> libRes = []
List<String> libPackages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  File dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
  File stamp = new File(dir, '.source')
  if (!stamp.exists() || stamp.text != a.file.path) {
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(a.file).withCloseable { zip ->
      zip.entries().each { e ->
        if (!e.directory && (e.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || e.name.startsWith('res/'))) {
          File out = new File(dir, e.name); out.parentFile.mkdirs()
          out.withOutputStream { os -> os << zip.getInputStream(e) }
        }
      }
    }
    File res = new File(dir, 'res')
    if (res.isDirectory()) res.eachFileRecurse(FileType.FILES) { f ->
      if (!f.name.endsWith('.xml')) return
      String t = f.getText('UTF-8'), o = t
      if (f.parentFile.name.startsWith('values')) {
        t = t.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')           // aapt2-only <id/> tag
             .replaceAll(/<attr format="[^"]*" name="(android:[^"]*)"/, '<attr name="$1"')     // format= on android: attr
             .replaceAll(/<attr name="(android:[^"]*)" format="[^"]*"/, '<attr name="$1"')     //   = "already defined"
      } else {
        t = t.replace('"@id/', '"@+id/')                                                        // forward id references
      }
      if (t != o) f.setText(t, 'UTF-8')
    }
    stamp.text = a.file.path
  }
  File classes = new File(dir, 'classes.jar')
  if (classes.exists()) {
    a.file = classes
    a.artifactHandler.addedToClasspath = true
  }
  if (a.scope != 'test') {
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) libRes << res
    File rtxt = new File(dir, 'R.txt')
    if (rtxt.length() > 0) libPackages << (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
  }
}

genDir.deleteDir(); genDir.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
                    '-M', manifest.path, '-I', frameworkRes, '-S', appRes.path]
libRes.each { cmd += ['-S', it.path] }          // left-most wins: app first, then libraries in Maven order
if (new File(base, 'assets').isDirectory()) cmd += ['-A', new File(base, 'assets').path]
libPackages = libPackages.unique() - appPackage
if (libPackages) cmd += ['--extra-packages', libPackages.join(':')]
cmd += ['-J', genDir.path, '-F', apk.path]
log.info("aapt: ${libRes.size()} library res dirs, R classes for ${appPackage} + ${libPackages.size()} library packages")
Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
String out = p.inputStream.getText('UTF-8')
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${cmd.join(' ')}\n${out}")
if (out.trim()) log.warn(out.trim())
project.addCompileSourceRoot(genDir.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)   // stand-ins for services that cannot be had (see README)

File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
Properties props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter('UTF-8') { w -> props.store(w, 'written by android-res.groovy') }
