/**
 * Declares an empty abstract class with no fields or methods.
 */
abstract class SpriteBase
{
}
