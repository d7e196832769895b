package order

class RepeatOrderBody
