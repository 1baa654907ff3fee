package example

/**
  * A user's program: runs the library's operations in the directory named by its only argument and
  * prints the result of each step. file, dir and the IOError values need no import: they live in
  * package scala, which every Scala file sees.
  */
object Example {
  def main(args: Array[String]): Unit = args match {
    case Array(root) => run(dir(root))
    case _ => println("usage: mvn -q test-compile exec:java -Dexec.args=DIRECTORY")
  }

  def run(root: dir): Unit = {
    println(s"create $root: ${root.create}")
    val notes = root | "notes.txt"
    println(s"write $notes: ${notes.write("first line\n")}")
    println(s"append $notes: ${notes.append("second line\n")}")
    println(s"content: ${notes.content}")
    println(s"lines: ${notes.lines}")
    val sub = root / "sub"
    val inner = sub | "inner.txt"
    println(s"create $sub: ${sub.create}")
    println(s"write $inner: ${inner.write("inside\n")}")
    println(s"list $root: ${root.list.map(_.map(_.name).sorted)}")
    println(s"forEachFile: ${root.forEachFile(f => println(s"  visit $f (${f.content.map(_.length)} chars)"))}")
    println(s"foldFiles: ${root.foldFiles(Seq.empty[String])((names, f) => names :+ f.name)}")
    val copy = dir(root.path + "-copy")
    println(s"copy to $copy: ${root.copy(copy)}")
    println(s"remove $copy: ${copy.remove}")
  }
}
