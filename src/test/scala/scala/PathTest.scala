/*
 * JUnit tests for the path library in package scala. Each test builds paths under a temporary
 * folder that the JUnit rule creates before the test and deletes after it, calls the library, and
 * checks the effect through java.nio Files or java.io.File rather than through the library itself.
 * Actions return an Option that holds an IOError on failure, reads return an Either with the
 * IOError on the left, and copy, move and remove return a Boolean.
 */
package scala

import java.io.{File, FileNotFoundException, IOException}
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission._

import org.junit.Assert._
import org.junit.{Rule, Test}
import org.junit.rules.TemporaryFolder

import scala.collection.mutable.ArrayBuffer

class PathTest {
  /**
   * The folder is made once per test instance, and JUnit builds a fresh instance for each test
   * method.
   */
  private val tmp = new TemporaryFolder
  @Rule def folder: TemporaryFolder = tmp

  /**
   * Evaluated on each call and usable only inside a test method, after the rule has created the
   * folder.
   */
  private def root: dir = dir(tmp.getRoot)

  /**
   * Reads the bytes directly so that write and copy assertions don't depend on the library's own
   * read path; bytes decode with the platform default charset.
   */
  private def text(f: file): String = new String(Files.readAllBytes(f.representation.toPath))

  /**
   * A fixed millisecond timestamp, set with setLastModified and expected back unchanged from
   * changeTime and from copies.
   */
  private val someTime = 1000000000000L

  // Linux lists this process's open file descriptors as links under /proc/self/fd.
  private def openHandles(f: file): Int = new File("/proc/self/fd").listFiles.count { fd =>
    // Entries whose link can't be read turn into None through Try and aren't counted, so the count
    // includes only descriptors that resolve to exactly this file's path.
    scala.util.Try(Files.readSymbolicLink(fd.toPath)).toOption.contains(f.representation.toPath)
  }

  @Test def inspectsAPath(): Unit = {
    val f = root | ".hidden"
    assertFalse(f.exists)
    // The test expects a missing path to report a change time of 0.
    assertEquals(0L, f.changeTime)
    Files.write(f.representation.toPath, "x".getBytes)
    f.representation.setLastModified(someTime)
    // The leading dot is what makes hidden true here, since the file carries no other attribute.
    assertTrue(f.exists && f.isFile && !f.isDir && f.readable && f.writable && !f.executable && f.hidden)
    assertTrue(root.isDir && !root.isFile && !root.hidden)
    assertEquals(".hidden", f.name)
    assertEquals(Some(root.path), f.parent.map(_.path))
    assertEquals(someTime, f.changeTime)

    val relative = file("a/b.txt")
    assertEquals("a/b.txt", relative.toString)
    // toString keeps the text as given, while path resolves it against the working directory.
    assertEquals(System.getProperty("user.dir") + "/a/b.txt", relative.path)
    assertEquals(relative.path.length, relative.length)
  }

  @Test def changesPermissionBits(): Unit = {
    val f = root | "p"
    f.create
    // A def, so each check queries the permissions afresh after the setter has run.
    def bits = Files.getPosixFilePermissions(f.representation.toPath)
    // Each setter returns whether the permission change succeeded.
    assertTrue(f.readable_=(false))
    assertFalse(bits.contains(OWNER_READ))
    assertTrue(f.writable_=(false))
    assertFalse(bits.contains(OWNER_WRITE))
    assertTrue(f.executable_=(true))
    assertTrue(bits.contains(OWNER_EXECUTE))
  }

  @Test def createsFilesAndDirsOnce(): Unit = {
    val f = root | "new.txt"
    assertEquals(None, f.create)
    assertTrue(f.isFile)
    // Creating an existing file is reported as PermissionError rather than None.
    assertEquals(Some(PermissionError), f.create)

    val d = root / "x" / "y"
    // Both x and y are missing, so a None here means create also makes missing parent directories.
    assertEquals(None, d.create)
    assertTrue(d.isDir)
    assertEquals(Some(PermissionError), d.create)
  }

  @Test def writesAndAppends(): Unit = {
    val f = root | "w.txt"
    assertEquals(None, f.write("old"))
    assertEquals(None, f.write("new"))
    // write truncates and append adds, so "old", then "new", then "er" leave "newer".
    assertEquals(None, f.append("er"))
    assertEquals("newer", text(f))

    val created = root | "created.txt"
    assertEquals(None, created.append("a"))
    assertEquals("a", text(created))

    val missing = root | "missing.txt"
    // With creation turned off, writing or appending to a missing file returns None yet creates
    // nothing.
    assertEquals(None, missing.write("x", createIfDoesntExist = false))
    assertEquals(None, missing.append("x", createIfDoesntExist = false))
    assertFalse(missing.exists)
  }

  @Test def readsContentAndLines(): Unit = {
    val f = root | "r.txt"
    Files.write(f.representation.toPath, "a\r\nbb\nc".getBytes)
    // CRLF becomes LF and a final newline is added, so "a\r\nbb\nc" reads as "a\nbb\nc\n".
    assertEquals(Right("a\nbb\nc\n"), f.content)
    assertEquals(Right(Vector("a", "bb", "c")), f.lines)
    assertEquals(Right(Vector(1, 2, 1)), f.mapLines(_.length))
    // a doubles to a, a; bb maps to nothing; c doubles to c, c.
    assertEquals(Right(Vector("a", "a", "c", "c")), f.flatMapLines(l => if (l == "bb") Seq() else Seq(l, l)))
    // Every read above must have closed its file handle.
    assertEquals(0, openHandles(f))

    val missing = root | "none"
    assertEquals(Left(FileNotFoundError), missing.content)
    assertEquals(Left(FileNotFoundError), missing.lines)
    assertEquals(Left(FileNotFoundError), missing.mapLines(identity))
    assertEquals(Left(FileNotFoundError), missing.flatMapLines(Seq(_)))
  }

  @Test def copiesFilesAndTrees(): Unit = {
    val src = root / "src"
    (src / "sub").create
    val a = src | "a.txt"
    a.write("A")
    (src / "sub" | "b.txt").write("B")
    a.representation.setLastModified(someTime)

    val a2 = root | "a2.txt"
    assertTrue(a.copy(a2))
    assertEquals("A", text(a2))
    // The copy keeps the source's modification time.
    assertEquals(someTime, a2.changeTime)
    // Copying onto an existing target fails.
    assertFalse(a.copy(a2))

    val missing = root / "copy"
    // A missing target becomes the copy of src itself.
    assertTrue(src.copy(missing))
    assertEquals("A", text(missing | "a.txt"))
    assertEquals("B", text(missing / "sub" | "b.txt"))

    val existing = root / "existing"
    existing.create
    // An existing target receives the tree nested under the source's name, src.
    assertTrue(src.copy(existing))
    assertEquals("B", text(existing / "src" / "sub" | "b.txt"))
  }

  @Test def movesByPathAndByString(): Unit = {
    val f = root | "m1"
    f.create
    val g = root | "m2"
    assertTrue(f.move(g))
    assertFalse(f.exists)
    assertTrue(g.exists)
    assertTrue(g.move((root | "m3").path))
    assertTrue((root | "m3").exists && !g.exists)
  }

  @Test def removesFilesAndNestedDirs(): Unit = {
    val f = root | "f"
    f.create
    assertTrue(f.remove)
    assertFalse(f.exists)

    val d = root / "d"
    (d / "e").create
    (d / "e" | "x").create
    (d | "y").create
    assertTrue(d.remove)
    assertFalse(d.exists)

    val outside = root / "outside"
    outside.create
    (outside | "keep").create
    val withLinks = root / "links"
    withLinks.create
    (withLinks | "toDir").symLinkTo(outside)
    (withLinks | "broken").symLinkTo(root | "gone")
    // Removing the directory deletes the links themselves, including the broken one, and not what
    // they point at.
    assertTrue(withLinks.remove)
    assertFalse(withLinks.exists)
    assertTrue((outside | "keep").exists)
    // The directory is already gone, so a second remove returns false.
    assertFalse(withLinks.remove)
  }

  @Test def linksToAnExistingPath(): Unit = {
    val target = root | "target"
    target.write("T")
    val sym = root | "sym"
    val hard = root | "hard"
    assertEquals(None, sym.symLinkTo(target))
    assertEquals(None, hard.linkTo(target))
    assertTrue(sym.isSymLink)
    assertFalse(hard.isSymLink || target.isSymLink)
    assertEquals(Right("T\n"), sym.content)
    assertEquals(Right("T\n"), hard.content)
    // Linking again over an existing name fails with OtherIOError.
    assertTrue(PartialFunction.cond(sym.symLinkTo(target)) { case Some(OtherIOError(_)) => true })
    assertTrue(PartialFunction.cond(hard.linkTo(target)) { case Some(OtherIOError(_)) => true })
  }

  @Test def listsADirectory(): Unit = {
    (root | "a").create
    (root / "b").create
    assertEquals(Right(Set(root | "a", root / "b")), root.list.map(_.toSet))
    // A dir that wraps a regular file can't be listed, so list gives Left.
    assertTrue(dir((root | "a").representation).list.isLeft)
  }

  @Test def walksATree(): Unit = {
    val t = root / "s" / "t"
    t.create
    (root | "a").create
    (root / "s" | "b").create
    (t | "c").create
    val seen = ArrayBuffer[String]()
    assertEquals(None, root.forEachFile(seen += _.name))
    assertEquals(List("a", "b", "c"), seen.toList.sorted)
    val boom = new RuntimeException("boom")
    // An exception from the callback is returned as UnknownError instead of propagating.
    assertEquals(Some(UnknownError(boom)), root.forEachFile(_ => throw boom))

    val e = root / "e"
    e.create
    (e | "a").create
    (e | "b").create
    // The fold starts at Seq(0) and appends 1 for each of the two files, giving Seq(0, 1, 1).
    assertEquals(Right(Seq(0, 1, 1)), e.foldFiles(Seq(0))((acc, _) => acc :+ 1))
  }

  @Test def joinsPaths(): Unit = {
    val base = dir("base")
    // Joining keeps paths relative and doesn't resolve them against the working directory.
    assertEquals("base/sub", (base / dir("sub")).toString)
    assertEquals("base/sub", (base / "sub").toString)
    assertEquals("base/f.txt", (base | file("f.txt")).toString)
    assertEquals("base/sub/f.txt", (base / "sub" | "f.txt").toString)
  }

  @Test def locatesSystemDirectories(): Unit = {
    assertEquals(System.getProperty("user.dir"), dir.current.toString)
    assertEquals(System.getProperty("user.home"), dir.home.toString)
    assertEquals(File.separator, Path.separator)
    val total = new File(System.getProperty("user.dir")).getTotalSpace
    // Both figures are bounded by the total size of the partition that holds the working
    // directory.
    assertTrue(dir.freeSpace > 0 && dir.freeSpace <= total)
    assertTrue(dir.usableSpace > 0 && dir.usableSpace <= total)
  }

  @Test def capturesErrors(): Unit = {
    val other = new IllegalStateException("other")
    assertEquals(None, IOError.check(() => ()))
    // FileNotFoundException is a subclass of IOException, yet it maps to FileNotFoundError, while
    // other IOExceptions keep their message in OtherIOError.
    assertEquals(Some(FileNotFoundError), IOError.check(() => throw new FileNotFoundException("f")))
    assertEquals(Some(OtherIOError("disk")), IOError.check(() => throw new IOException("disk")))
    assertEquals(Some(UnknownError(other)), IOError.check(() => throw other))

    assertEquals(Right(42), IOError.execute(() => 42))
    assertEquals(Left(FileNotFoundError), IOError.execute(() => throw new FileNotFoundException("f")))
    assertEquals(Left(OtherIOError("disk")), IOError.execute(() => throw new IOException("disk")))
    assertEquals(Left(UnknownError(other)), IOError.execute(() => throw other))
  }
}
