package entity

class Address {
    class DeliveryInfo
    class DeliveryInfoRequest
}
class Banners
class BonusProgram
class CreateOrderResult
class GiftItem
class InfoPage
class Order
class OrderDetails {
    class Status
}

