package reporting

/** Named values that go back to the Dart side as one result. */
class ResultMap : HashMap<String, Any?>()
