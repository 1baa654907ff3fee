package scala

import java.io.File
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

import scala.io.Source

object Path {

  /**
    * Returns the system-dependent file separator, represented as a string for compatibility with Java.
    *
    * @return The file separator
    */
  def separator: String = System.getProperty("file.separator")
}

/**
  * Represents a path in the file system.
  */
sealed trait Path {
  /**
   * This is supplied by the constructor of file or dir, and every member of Path reads the file
   * system through it.
   */
  val representation: File

  /**
    * Tests whether the file denoted by this abstract pathname exists.
    *
    * @return true if and only if the file denoted by this abstract pathname exists; false otherwise
    */
  def exists: Boolean = representation.exists()

  /**
    * Tests whether the file denoted by this abstract pathname is a normal file.
    * A file is normal if it is not a directory and, in addition, satisfies other system-dependent criteria.
    * Any non-directory file created by a Java application is guaranteed to be a normal file.
    *
    * @return true if and only if the file denoted by this abstract pathname exists and is a normal file; false otherwise
    */
  def isFile: Boolean = representation.isFile()

  /**
    * Tests whether the file denoted by this abstract pathname is a directory.
    *
    * @return true if and only if the file denoted by this abstract pathname exists and is a directory; false otherwise
    */
  def isDir: Boolean = representation.isDirectory()

  /**
    * Tests whether the application can read the file denoted by this abstract pathname.
    *
    * @return true if and only if the file specified by this abstract pathname exists and can be read by the application;
    *         false otherwise
    */
  def readable: Boolean = representation.canRead()

  /**
    * Tests whether the application can modify the file denoted by this abstract pathname.
    *
    * @return true if and only if the file system actually contains a file denoted by this abstract pathname and the application
    *         is allowed to write to the file; false otherwise.
    */
  def writable: Boolean = representation.canWrite()

  /**
    * Tests whether the application can execute the file denoted by this abstract pathname.
    *
    * @return true if and only if the abstract pathname exists and the application is allowed to execute the file
    */
  def executable: Boolean = representation.canExecute()

  /**
    * A user can set write permissions for the file denoted by this abstract pathname, if the user has appropriate privileges.
    * If the operation succeeds, the file system will contain a file denoted by this abstract pathname and the application
    * will be allowed to write to the file.
    *
    * @param value To set (true) or unset (false) write permissions on the file denoted by this abstract pathname
    * @return true if and only if the operation succeeded. The operation will fail if the user does not have permission
    *         to change the access permissions of this abstract pathname.
    */
  def writable_=(value: Boolean): Boolean = representation.setWritable(value)

  /**
    * A user can set read permissions for the file denoted by this abstract pathname, if the user has appropriate privileges.
    * If the operation succeeds, the file system will contain a file denoted by this abstract pathname and the application
    * will be allowed to read the file.
    *
    * @param value To set (true) or unset (false) read permissions on the file denoted by this abstract pathname
    * @return true if and only if the operation succeeded. The operation will fail if the user does not have permission
    *         to change the access permissions of this abstract pathname.
    */
  def readable_=(value: Boolean): Boolean = representation.setReadable(value)

  /**
    * A user can set execute permissions for the file denoted by this abstract pathname, if the user has appropriate privileges.
    * If the operation succeeds, the file system will contain a file denoted by this abstract pathname and the application
    * will be allowed to execute the file.
    *
    * @param value To set (true) or unset (false) execute permissions on the file denoted by this abstract pathname
    * @return true if and only if the operation succeeded. The operation will fail if the user does not have permission
    *         to change the access permissions of this abstract pathname.
    */
  def executable_=(value: Boolean): Boolean = representation.setExecutable(value)

  /**
    * Tests whether the file named by this abstract pathname is a hidden file. The exact definition of hidden is system-dependent.
    * On UNIX systems, a file is considered to be hidden if its name begins with a period character ('.').
    * On Windows systems, a file is considered to be hidden if it has been marked as such in the filesystem.
    *
    * @return true if and only if the file denoted by this abstract pathname is hidden according to the conventions of the underlying platform
    */
  def hidden: Boolean = representation.isHidden()

  /**
    * Deletes the file or directory denoted by this abstract pathname. If this pathname denotes a directory, then the
    * directory must be empty in order to be deleted.
    * Note that the Java runtime may assume that this Path always refers to the same file or directory, and may therefore
    * cache the result of File methods such as [[file#isFile]] and [[dir#isDir]].
    *
    * @return true if and only if the file or directory is successfully deleted; false otherwise
    */
  def remove: Boolean = representation.delete()

  /**
    * Returns the name of the file or directory denoted by this abstract pathname. This is just the last name in the pathname's name sequence.
    *
    * @return The name of the file or directory denoted by this abstract pathname, or the empty string if this pathname's name sequence is empty
    */
  def name: String = representation.getName

  /**
    * Returns an Option with the abstract pathname of this abstract pathname's parent, or None if this pathname does not name a parent directory.
    *
    * @return An option with the pathname of the parent of this abstract pathname (if the abstract pathname has a parent),
    *         or None otherwise
    */
  def parent: Option[dir] = Option(representation.getParent).map(dir.apply)

  /**
    * Returns the absolute pathname string of this abstract pathname.
    *
    * @return The absolute pathname string denoting the same file or directory as this abstract pathname
    */
  def path: String = representation.getAbsolutePath

  /**
    * Returns the time that the file or directory denoted by this abstract pathname was last modified.
    *
    * @return A long value representing the time the file was last modified, measured in milliseconds since the epoch
    *         (00:00:00 GMT, January 1, 1970), or 0L if the file does not exist or if an I/O error occurs
    */
  def changeTime: Long = representation.lastModified()

  /**
    * Renames the file denoted by this abstract pathname and sets its path to the specified one.
    *
    * Many aspects of the behavior of this method are inherently platform-dependent:
    * - The rename operation might not be able to move a file from one filesystem to another
    * - The rename operation might not be atomic
    * - The rename operation might not succeed if a file with the destination abstract pathname already exists.
    * The return value should always be checked to make sure that the rename operation was successful.
    * Note that the Java runtime may assume that this Path always refers to the same file or directory, and may
    * therefore cache the result of other Path methods.
    *
    * @param newPath The new abstract pathname for the file
    * @return true if and only if the renaming succeeded; false otherwise
    */
  def move(newPath: Path): Boolean = representation.renameTo(newPath.representation)

  /**
    * Moves the file denoted by this abstract pathname to another location.
    *
    * Many aspects of the behavior of this method are inherently platform-dependent:
    * - The rename operation might not be able to move a file from one filesystem to another
    * - The rename operation might not be atomic
    * - The rename operation might not succeed if a file with the destination abstract pathname already exists
    * The return value should always be checked to make sure that the rename operation was successful.
    * Note that the Java runtime may assume that this Path always refers to the same file or directory, and may
    * therefore cache the result of other Path methods.
    *
    * @param newPath The pathname string of the new abstract pathname of the file
    * @return true if and only if the renaming succeeded; false otherwise.
    */
  def move(newPath: String): Boolean = move(file(newPath))

  /**
    * Creates a new, empty file or directory denoted by this abstract pathname. In the case of a file, if all of the following conditions
    * are met:
    * - A file with this name does not yet exist
    * - The parent directory of the abstract pathname exists
    * It is guaranteed to be atomic with respect to all other filesystem activities that might affect the file.
    * Note: this method should not be used for file-locking, as the resulting protocol cannot be made to work reliably.
    * [[java.nio.channels.FileLock]] should be used instead.
    *
    * @return An Option with the IOError if the try failed (None otherwise).
    */
  def create: Option[IOError]

  /**
    * Copy this path to the given path.
    *
    * @param newPath Path to copy to
    * @return true if and only if the copy was successful
    */
  def copy(newPath: Path): Boolean

  /**
    * Check if this path is a symbolic link.
    *
    * @return true if this path is a symbolic link.
    */
  def isSymLink: Boolean = Files.isSymbolicLink(representation.toPath)

  /**
    * Create a symbolic link to an existing path.
    *
    * @param existingPath Path pointing to an existing path
    * @return An Option with the IOError if the operation failed (None otherwise).
    */
  def symLinkTo(existingPath: Path): Option[IOError] = IOError.check(() => Files.createSymbolicLink(this.representation.toPath, existingPath.representation.toPath))

  /**
    * Create a hard link to an existing path.
    *
    * @param existingPath Path pointing to an existing path
    * @return An Option with the IOError if the operation failed (None otherwise).
    */
  def linkTo(existingPath: Path): Option[IOError] = IOError.check(() => Files.createLink(this.representation.toPath, existingPath.representation.toPath))
}

object file {

  /**
    * Creates a new file instance by converting the given pathname string into an abstract pathname.
    *
    * @param path A pathname string
    * @return The new file
    */
  def apply(path: String): file = new file(new File(path))
}

/**
  * Represents a file in the file system.
  *
  * @param representation A filesystem path described by a Java file
  */
final case class file(val representation: java.io.File) extends Path {

  /**
    * @return The length of the absolute pathname string (not the size of the file)
    */
  def length: Int = path.length

  /**
   * createNewFile returns false when the file already exists, which is reported here as
   * PermissionError. An IOException thrown by createNewFile, for example when the parent is
   * missing, is not caught here.
   */
  def create: Option[IOError] = if (representation.createNewFile()) None else Some(PermissionError)

  def copy(newPath: Path): Boolean = {
    // An existing target is never overwritten; the copy returns false before Files.copy is called.
    if (!newPath.exists) {
      try {
        // COPY_ATTRIBUTES carries over attributes such as the last-modified time along with the
        // content.
        Files.copy(this.representation.toPath, newPath.representation.toPath, StandardCopyOption.COPY_ATTRIBUTES)
        true
      }
      catch {
        // Every failure, including an I/O error partway through, is reported only as false.
        case _: Throwable => false
      }
    }
    else
      false
  }

  /**
    * Reads the full content of the file.
    *
    * @return An Either with an IOError on the left if the try failed, or with the content of the file on the right
    *         (as a String).
    */
  def content: Either[IOError, String] = IOError.execute { () =>
    val src = Source.fromFile(representation)
    val sb = new scala.collection.mutable.StringBuilder()

    // getLines strips line terminators and "\n" is re-added to each line. So "a\r\nb" becomes
    // "a\nb\n", and an empty file gives "".
    try src.getLines().foreach(l => sb.append(l + "\n")) finally src.close()
    sb.toString()
  }

  /**
    * Reads the full content of the file.
    *
    * @return An Either with an IOError on the left if the try failed, or with the content of the file on the right
    *         (as a Vector[String]).
    */
  def lines: Either[IOError, Vector[String]] = IOError.execute{ () =>
    val src = Source.fromFile(representation)
    // toVector forces the lazy iterator, so every line is read before the source is closed.
    try src.getLines().toVector finally src.close()
  }

  /**
    * Applies the given function to each line of the file and return the result.
    *
    * @param fn A function to apply on each line of the file.
    * @tparam T The return type of the function fn.
    * @return An Either with an IOError on the left if the try failed, or with a vector with the results of the
    *         application of fn on each line.
    */
  def mapLines[T](fn: String => T): Either[IOError, Vector[T]] = IOError.execute{ () =>
    val src = Source.fromFile(representation)

    // The self-call is in tail position of a local def, so Scala compiles it to a loop and a long
    // file cannot overflow the stack. fn is applied in file order.
    def mapLines(it: Iterator[String], buffer: Vector[T]): Vector[T] = if (it.hasNext) {
      mapLines(it, buffer :+ fn(it.next()))
    }
    else
      buffer

    try mapLines(src.getLines(), Vector.empty[T]) finally src.close()
  }

  /**
    * Applies the given function to each line of the file and return the result.
    *
    * @param fn A function to apply on each line of the file.
    * @tparam T The element type of the return type of the function fn
    * @return An Either with an IOError on the left if the try failed, or with a vector with the results of the
    *         application of fn on each line.
    */
  def flatMapLines[T](fn: String => Seq[T]): Either[IOError, Vector[T]] = IOError.execute { () =>
    val src = Source.fromFile(representation)

    def mapLines(it: Iterator[String], buffer: Vector[T]): Vector[T] = if (it.hasNext) {
      // Results are concatenated in line order, and a line for which fn returns an empty Seq adds
      // nothing.
      mapLines(it, buffer ++ fn(it.next()))
    }
    else
      buffer

    try mapLines(src.getLines(), Vector.empty[T]) finally src.close()
  }

  /**
    * Write a string into the file. If createIfDoesntExist is set to false, this function will do
    * nothing if the file doesn't already exist.
    *
    * @param str                 The (new) content of the file.
    * @param createIfDoesntExist true if the file must be created if it doesn't already exist,
    *                            false if nothing must be done if the file doesn't already exist.
    * @return An Option with the IOError if the try failed (None otherwise).
    */
  def write(str: String, createIfDoesntExist: Boolean = true): Option[IOError] = IOError.check(() => (createIfDoesntExist, representation.exists()) match {
    // This writes when the file exists or creation is allowed. Otherwise it does nothing and check
    // sees no exception. PrintWriter truncates existing content and encodes with the platform
    // default charset.
    case (_, true) | (true, _) =>
      val pw = new PrintWriter(representation.getAbsolutePath)
      pw.write(str)
      pw.close()
    case _ =>
  })

  /**
    * Append a string at the end of the file. If createIfDoesntExist is set to false, this function will do
    * nothing if the file doesn't already exist.
    *
    * @param str                 The content to add at the end of the file.
    * @param createIfDoesntExist true if the file must be created if it doesn't already exist,
    *                            false if nothing must be done if the file doesn't already exist.
    * @return An Option with the IOError if the try failed (None otherwise).
    */
  def append(str: String, createIfDoesntExist: Boolean = true): Option[IOError] = IOError.check(() => (createIfDoesntExist, representation.exists()) match {
    case (_, true) | (true, _) =>
      // APPEND with CREATE adds to the end and creates a missing file. getBytes uses the platform
      // default charset.
      Files.write(representation.toPath, str.getBytes, StandardOpenOption.APPEND, StandardOpenOption.CREATE)
    case _ =>
  })

  /**
   * This is the path as given, possibly relative, whereas path returns the absolute form.
   */
  override def toString: String = representation.toString
}

object dir {

  /**
    * Creates a new dir instance by converting the given pathname string into an abstract pathname.
    *
    * @param path A pathname string
    * @return The new dir
    */
  def apply(path: String): dir = new dir(new File(path))

  /**
    * @return The current working directory
    */
  def current: dir = dir(System.getProperty("user.dir"))

  /**
    * @return The user home directory
    */
  def home: dir = dir(System.getProperty("user.home"))

  /**
    * Returns the number of unallocated bytes in the partition named by this abstract path name.
    *
    * @return The number of unallocated bytes on the partition, or zero if the abstract pathname does not name a partition.
    *         This value will be less than or equal to the total file system size returned by getTotalSpace().
    */
  def freeSpace: Long = current.representation.getFreeSpace

  /**
    * Returns the number of bytes available to this application on the partition named by this abstract path name.
    *
    * @return The number of available bytes on the partition, or zero if the abstract pathname does not name a partition.
    *         This value will be less than or equal to the total file system size returned by getTotalSpace().
    */
  def usableSpace: Long = current.representation.getUsableSpace
}

/**
  * Represents a directory in the file system.
  *
  * @param representation A filesystem path described by a Java file
  */
final case class dir(val representation: java.io.File) extends Path {

  /**
   * mkdirs also creates missing parents. It returns false if the directory already exists, so
   * create on an existing directory yields Some(PermissionError).
   */
  def create: Option[IOError] = if (representation.mkdirs()) None else Some(PermissionError)

  /**
   * Entries that are neither a normal file nor a directory, such as a link whose target is
   * missing, are dropped from the listing.
   */
  private def createPath(p: File): Option[Path] = if (p.isFile)
    Some(file(p))
  else if (p.isDirectory)
    Some(dir(p))
  else
    None

  /**
    * Lists this directory.
    *
    * @return An Either with an IOError on the left if the try failed, or with a Vector of Path on the right.
    */
  def list: Either[IOError, Vector[Path]] = {
    // listFiles returns null when this is not a directory or on an I/O error. toVector then throws
    // inside execute.
    IOError.execute(() => representation.listFiles.toVector.flatMap(createPath))
  }

  /**
    * Returns the result of the application of the given function fn to each file in the directory
    * (and its sub-directories flattened).
    *
    * @param init The starting value.
    * @param fn   The function to apply to each file.
    * @tparam T The type of the accumulator and return type.
    * @return An Either with an IOError on the left if the try failed, or with the resulting Seq on the right.
    */
  def foldFiles[T](init: Seq[T])(fn: (Seq[T], file) => Seq[T]): Either[IOError, Seq[T]] = {
    // Each child of a directory is folded from the result of the child before it. Example: with
    // init Seq(0), files a and b, and an fn that appends 1, the result is Seq(0, 1, 1).
    def rec(path: Path, buffer: Seq[T]): Seq[T] = path match {
      case f: file =>
        fn(buffer, f)

      case d: dir =>
        d.representation.listFiles().foldLeft(buffer) { (acc, f) =>
          if (f.isFile)
            rec(file(f), acc)
          else if (f.isDirectory)
            rec(dir(f), acc)
          else
            // An entry that is neither a normal file nor a directory leaves the result unchanged.
            acc // No other case for now
        }

      case _ =>
        buffer
    }

    // Recursion depth follows directory depth. isFile and isDirectory follow symbolic links, so
    // linked directories are walked too. listFiles returns null for an unreadable directory, and
    // the exception that follows is raised inside execute.
    IOError.execute(() => rec(this, init))
  }

  /**
    * Applies a function on each file of the directory (and its sub-directories).
    *
    * @param fn The function to execute on each file.
    * @return An Option with an IOError if the method failed, or None otherwise.
    */
  def forEachFile(fn: file => Unit): Option[IOError] = {
    def rec(path: Path): Unit = path match {
      case f: file =>
        fn(f)

      case d: dir =>
        d.representation.listFiles().foreach { f =>
          if (f.isFile)
            rec(file(f))
          else if (f.isDirectory)
            rec(dir(f))
        }

      case _ =>
    }

    // Any exception thrown by fn or by the walk is raised inside check, which stops the remaining
    // files from being visited.
    IOError.check(() => rec(this))
  }

  /**
   * If the destination exists, the copy goes inside it under this directory's name; otherwise the
   * destination itself becomes the copy. Example: copying /a/src to an existing /b gives /b/src,
   * and to a missing /c gives /c.
   */
  private def initPath(newPath: Path): (dir, Boolean) = {
    val d = if (newPath.exists) {
      dir(newPath.path) / dir(name)
    }
    else
      dir(newPath.path)

    (d, d.create.isEmpty)
  }

  /**
   * The && short-circuits, so after the first entry that fails to copy, the remaining entries are
   * skipped and the result stays false.
   */
  private def createFiles(files: Vector[Path], newDir: Path): Boolean = files.foldLeft(true) { (b, p) =>
    // Each entry is copied into newDir under its own name. A subdirectory target is wrapped as
    // file here too; dir.copy reads only exists and path from its target, so subdirectories still
    // copy recursively.
    b && p.copy(file(new File(newDir.representation, p.name)))
  }

  override def copy(newPath: Path): Boolean = {
    val (newDir, created) = initPath(newPath)

    // The && short-circuits, so the listing is never read when the target directory could not be
    // created.
    created && (list match {
      case Left(_) => false
      case Right(files) => createFiles(files, newDir)
    })
  }

  /**
    * Append a file to this directory pathname.
    *
    * @param f file to add to the path
    * @return This directory pathname with the file f appended
    */
  def |(f: file): file = file(new File(this.representation, f.representation.toString))

  /**
    * Append a string to this directory pathname.
    *
    * @param f string representing the file to add to the path
    * @return This directory pathname with the string f appended
    */
  def |(f: String): file = file(new File(this.representation, f))

  /**
    * Append a directory to this directory pathname.
    *
    * @param d directory to add to the path
    * @return This directory pathname with the directory d appended
    */
  def /(d: dir): dir = dir(new File(this.representation, d.representation.toString))

  /**
    * Append a string to this directory pathname.
    *
    * @param d string representing the directory to add to the path
    * @return This directory pathname with the string d appended
    */
  def /(d: String): dir = dir(new File(this.representation, d))

  /**
   * Children are removed before f itself, because a directory can only be deleted once it is
   * empty. The && stops at the first failed delete, and f is deleted only if every child was
   * removed. A symbolic link is deleted itself and never followed, and a path that cannot be
   * listed gives false.
   */
  private def recRemove(f: java.io.File): Boolean = if (f.isFile || Files.isSymbolicLink(f.toPath))
    f.delete()
  else {
    Option(f.listFiles()).exists(_.foldLeft(true) { (b, fl) =>
      b && (if (fl.isFile) fl.delete() else recRemove(fl))
    }) && f.delete()
  }

  /**
   * This overrides the base remove, which can only delete an empty directory.
   */
  override def remove: Boolean = {
    if (representation.isFile)
      representation.delete()
    else
      recRemove(representation)
  }

  /**
   * This is the path as given, possibly relative, whereas path returns the absolute form.
   */
  override def toString: String = representation.toString
}
