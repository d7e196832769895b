package tips

class TipsReceipt
class TipsResult
