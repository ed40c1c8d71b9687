package a5game.common;

/**
 * Stand-in for the host game engine's queued message type (the a5game engine is not part of this
 * project). The game only names the type.
 */
public class MessageContent
{
}
