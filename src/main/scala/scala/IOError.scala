package scala

/**
 * IOError provides a simple Either-based monad for capturing
 * all I/O related error handling without the nuances of exceptions.
 */
sealed trait IOError
case object FileNotFoundError extends IOError
case object PermissionError extends IOError
final case class OtherIOError(message: String) extends IOError
final case class UnknownError(handler: Throwable) extends IOError

object IOError {
  /**
   * Returns None only when fn completes; every Throwable, fatal errors included, becomes Some.
   */
  def check(fn: () => Unit): Option[IOError] = try { fn(); None } catch {
    // FileNotFoundException extends IOException, so this case must come before the IOException one
    // or it would never match.
    case fnfe: java.io.FileNotFoundException =>
      Some(FileNotFoundError)
    case ioe: java.io.IOException =>
      // getMessage can return null.
      Some(OtherIOError(ioe.getMessage))
    case ex: Throwable =>
      Some(UnknownError(ex))
  }

  def execute[T](fn: () => T): Either[IOError, T] = try { Right(fn()) } catch {
    case fnfe: java.io.FileNotFoundException =>
      Left(FileNotFoundError)
    case ioe: java.io.IOException =>
      Left(OtherIOError(ioe.getMessage))
    case ex: Throwable =>
      Left(UnknownError(ex))
  }
}
