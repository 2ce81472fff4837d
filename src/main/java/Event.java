// A queued event of GameCanvas (types are listed at GameCanvas.eventQueue).
final class Event
{
  int type;
  Object data;
  
  Event(int type, Object data)
  {
    this.type = type;
    this.data = data;
  }
}
